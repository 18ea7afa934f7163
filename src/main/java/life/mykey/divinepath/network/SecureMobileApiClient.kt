/*
 * Wraps a JSON-over-HTTPS mobile API in blocking calls that run network I/O on the calling thread.
 * Each endpoint method checks its inputs, builds a relative path with an optional JSONObject body,
 * and passes it to request or requestArray. Those open a fresh connection through
 * createConnection, send the body, read the reply, turn any non-2xx status into
 * MobileApiException, and always disconnect. The companion parsers turn the returned JSON into
 * model objects, dropping URLs that fail their checks and clamping numbers to fixed ranges. Some
 * flows need two calls in order: registerPreview then verifyRegistration, and requestPasswordReset
 * then confirmPasswordReset. The top-level functions at the end check checkout URLs taken from a
 * JSON response.
 */
package life.mykey.divinepath.network

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.domain.AssistantVoice
import org.json.JSONArray
import org.json.JSONObject
import java.net.URISyntaxException
import org.json.JSONException

/**
 * Holds no mutable state: the base URI and both timeouts are fixed at construction and shared by
 * every request, and each call opens its own HttpURLConnection.
 */
class SecureMobileApiClient(
    private val baseUrl: String = "https://www.reader-app.example/wp-json/mdpf/v1/mobile/",
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 55_000
) : ReaderExperienceApi {
    /**
     * Parsed once here, so a malformed baseUrl makes the constructor throw URISyntaxException
     * before the checks in init run.
     */
    private val baseUri = URI(baseUrl)

    /**
     * A rejected base URL throws IllegalArgumentException from the constructor, so no client ever
     * exists with a wrong scheme, host or path.
     */
    init {
        require(baseUri.scheme == "https") { "The mobile API must use HTTPS" }
        require(baseUri.host == "www.reader-app.example") { "Unexpected mobile API host" }
        // The trailing slash is needed because URI.resolve replaces the last path segment: with a
        // base ending in "/mobile", resolving "me" would drop "mobile" and point at a sibling path
        // instead of a child.
        require(baseUri.path.endsWith("/")) { "The mobile API base path must end with /" }
    }

    /**
     * Only the email is trimmed and the device name cut to 120 characters; the password is sent
     * exactly as given, because trimming it would change the credential.
     */
    fun login(email: String, password: String, deviceName: String): MobileAuthSession =
        parseAuthSession(
            request("POST", "auth/login", null, JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("deviceName", deviceName.take(120)))
        )

    /**
     * First step of sign-up: the server returns a verification token and expiry instead of a
     * session, and that token must later be passed to verifyRegistration with the code.
     */
    fun registerPreview(
        birthName: String,
        usedName: String,
        birthDate: String,
        email: String,
        password: String,
        language: String,
        consent: Boolean,
        marketingOptIn: Boolean,
        deviceName: String
    ): MobileRegistrationChallenge {
        // Names are cut to 160 characters and the email to 190 after trimming, while birthDate and
        // language go through unchanged for the server to check.
        val response = request("POST", "auth/register-preview", null, JSONObject()
            .put("birthName", birthName.trim().take(160))
            .put("usedName", usedName.trim().take(160))
            .put("birthDate", birthDate)
            .put("email", email.trim().take(190))
            .put("password", password)
            .put("language", language)
            .put("consent", consent)
            .put("marketingOptIn", marketingOptIn)
            .put("deviceName", deviceName.take(120)))
        // getString throws JSONException if the server omits any of the three fields, so a partial
        // reply never produces a challenge object.
        return MobileRegistrationChallenge(
            verificationToken = response.getString("verificationToken"),
            email = response.getString("email"),
            expiresAt = response.getString("expiresAt")
        )
    }

    /**
     * Completes sign-up with the token from registerPreview. The code keeps only its digits and
     * then the first six, so "12 34-56 7" is sent as "123456".
     */
    fun verifyRegistration(verificationToken: String, code: String): MobileAuthSession =
        parseAuthSession(
            request("POST", "auth/verify-registration", null, JSONObject()
                .put("verificationToken", verificationToken)
                .put("code", code.filter { it.isDigit() }.take(6)))
        )

    /**
     * Starts a reset: the returned resetToken is what confirmPasswordReset must send back along
     * with the emailed code.
     */
    fun requestPasswordReset(email: String): MobilePasswordResetChallenge {
        val response = request("POST", "auth/password-reset/request", null, JSONObject()
            .put("email", email.trim()))
        return MobilePasswordResetChallenge(
            resetToken = response.getString("resetToken"),
            email = response.getString("email"),
            expiresAt = response.getString("expiresAt")
        )
    }

    /**
     * Returns nothing: request throws MobileApiException on any non-2xx status, so returning
     * normally means the server accepted the reset.
     */
    fun confirmPasswordReset(resetToken: String, code: String, newPassword: String) {
        request("POST", "auth/password-reset/confirm", null, JSONObject()
            .put("resetToken", resetToken)
            .put("code", code.filter { it.isDigit() }.take(6))
            .put("newPassword", newPassword))
    }

    /**
     * The profile fields default to empty strings and are still sent, so a Google sign-in for an
     * existing account can leave them blank; they get the same trim and length limits as
     * registerPreview.
     */
    fun googleAuth(
        idToken: String,
        nonce: String,
        birthName: String = "",
        usedName: String = "",
        birthDate: String = "",
        language: String,
        consent: Boolean,
        marketingOptIn: Boolean,
        deviceName: String
    ): MobileAuthSession =
        parseAuthSession(
            request("POST", "auth/google", null, JSONObject()
                .put("idToken", idToken)
                .put("nonce", nonce)
                .put("birthName", birthName.trim().take(160))
                .put("usedName", usedName.trim().take(160))
                .put("birthDate", birthDate)
                .put("language", language)
                .put("consent", consent)
                .put("marketingOptIn", marketingOptIn)
                .put("deviceName", deviceName.take(120)))
        )

    /**
     * Sends no Authorization header; the refresh token travels only in the JSON body.
     */
    fun refresh(refreshToken: String): MobileAuthSession =
        parseAuthSession(request("POST", "auth/refresh", null, JSONObject().put("refreshToken", refreshToken)))

    /**
     * A 204 or any 2xx reply is ignored; only a failure status surfaces, as MobileApiException.
     */
    fun logout(accessToken: String) {
        request("POST", "auth/logout", accessToken, null)
    }

    fun me(accessToken: String): MobileMember =
        parseMember(request(method = "GET", path = "me", accessToken = accessToken))

    /**
     * The require check rejects a null or unknown document before any network call, so only "full"
     * or "annual" ever reach the query string.
     */
    override fun buyerFeedbackStatus(
        token: String,
        requestId: String,
        document: String?
    ): BuyerFeedbackStatus {
        // The set test also compares null, so a null document fails here with
        // IllegalArgumentException.
        require(document in setOf("full", "annual"))
        val response = request(
            "GET",
            "buyer-feedback?requestId=${safeId(requestId)}&document=$document",
            token
        )
        return BuyerFeedbackStatus(
            eligible = response.getBoolean("eligible"),
            bonusAlreadyGranted = response.getBoolean("bonusAlreadyGranted")
        )
    }

    /**
     * The token may be null, in which case createConnection adds no Authorization header.
     */
    override fun submitBuyerFeedback(token: String?, payload: JSONObject): Int {
        val response = request("POST", "buyer-feedback", token, payload)
        // check throws IllegalStateException when the server answers 2xx but reports received as
        // false, so the returned bonus seconds always come from an accepted submission.
        check(response.getBoolean("received"))
        return response.getInt("bonusSeconds")
    }

    /**
     * Both offer and locale are checked against fixed lists before they are put raw into the query
     * string, and requestId goes through safeId, so nothing the caller passes can add extra query
     * parameters.
     */
    override fun offerStories(
        token: String,
        requestId: String,
        offer: String,
        locale: String
    ): OfferStories {
        require(locale in setOf("fr", "en", "es"))
        require(offer in setOf(
            "preview", "full", "annual", "ai", "plus", "voice", "voice_plus", "voice_topup"
        ))
        val response = request(
            "GET",
            "offer-stories?offer=$offer&locale=$locale&requestId=${safeId(requestId)}",
            token
        )
        // getJSONArray throws if "stories" is missing, unlike the opt calls elsewhere, so an empty
        // list here only comes from an explicit empty array.
        val values = response.getJSONArray("stories")
        return OfferStories(
            exposureId = response.getString("exposureId"),
            variant = response.getString("variant"),
            stories = List(values.length()) { index ->
                values.getJSONObject(index).let {
                    // Each story keeps its signature string as received; nothing in this client
                    // checks it.
                    OfferStory(it.getString("id"), it.getString("text"), it.getString("signature"))
                }
            }
        )
    }

    /**
     * The exposureId here is the one returned by offerStories, linking a shown story to that
     * earlier fetch.
     */
    override fun recordOfferExposure(token: String?, exposureId: String, storyId: String) {
        request(
            "POST",
            "offer-exposures",
            token,
            JSONObject().put("exposureId", exposureId).put("storyId", storyId)
        )
    }

    /**
     * Checkout from the app is not available; this always fails.
     */
    fun pilotCheckout(
        accessToken: String,
        kind: String,
        exposureId: String?,
        locale: String
    ): String {
        throw IllegalStateException("Check failed.")
    }

    /**
     * Uses requestArray because this endpoint's success body is a top-level JSON array rather than
     * an object.
     */
    fun library(accessToken: String): List<MobileLibraryItem> {
        val items = requestArray(method = "GET", path = "library", accessToken = accessToken)
        return List(items.length()) { index ->
            items.getJSONObject(index).let {
                // subtitle and updatedAt use optString, so a missing value becomes an empty
                // string, while the other four fields throw if absent.
                MobileLibraryItem(
                    id = it.getString("id"),
                    type = it.getString("type"),
                    title = it.getString("title"),
                    subtitle = it.optString("subtitle"),
                    status = it.getString("status"),
                    updatedAt = it.optString("updatedAt")
                )
            }
        }
    }

    /**
     * These three document getters differ only in path prefix and share parseDocument; safeId
     * keeps the id from adding path segments or a query.
     */
    fun report(accessToken: String, id: String): MobileDocument =
        parseDocument(request(method = "GET", path = "reports/${safeId(id)}", accessToken = accessToken))

    fun preview(accessToken: String, id: String): MobileDocument =
        parseDocument(request(method = "GET", path = "previews/${safeId(id)}", accessToken = accessToken))

    fun forecasts(accessToken: String, id: String): MobileDocument =
        parseDocument(request(method = "GET", path = "forecasts/${safeId(id)}", accessToken = accessToken))

    /**
     * Uri.Builder with no scheme or path builds only a percent-encoded query, so its string form
     * starts with "?" and can be appended straight after the path.
     */
    internal fun actionWeek(
        token: String,
        requestId: String,
        date: String,
        timezone: String,
        lang: String
    ): ActionWeek {
        val query = Uri.Builder()
            .appendQueryParameter("requestId", safeId(requestId))
            .appendQueryParameter("date", date)
            .appendQueryParameter("timezone", timezone)
            .appendQueryParameter("lang", lang)
            .build()
        // The original requestId and date are handed to the parser alongside the response rather
        // than read back from it.
        return parseActionWeek(
            request("GET", "daily-actions$query", token),
            requestId,
            date
        )
    }

    /**
     * Marks one numbered action done or not done and returns the refreshed week parsed the same
     * way as actionWeek, so callers can replace their cached week with the result.
     */
    internal fun setActionDone(
        token: String,
        requestId: String,
        date: String,
        timezone: String,
        lang: String,
        done: Boolean,
        number: Int,
        source: String
    ): ActionWeek = parseActionWeek(
        request(
            "POST",
            "daily-actions",
            token,
            JSONObject()
                .put("requestId", safeId(requestId))
                .put("date", date)
                .put("timezone", timezone)
                .put("lang", lang)
                .put("done", done)
                .put("number", number)
                .put("source", source)
        ),
        requestId,
        date
    )

    /**
     * Pages backwards through chat history: pass the nextBeforeId from one reply as beforeId on
     * the next call, and stop when it comes back null.
     */
    fun assistantHistory(accessToken: String, requestId: String, beforeId: String? = null): MobileAssistantHistory {
        // A blank requestId omits that parameter, and with no beforeId as well the query is an
        // empty string, so the path stays plain "assistant/history".
        val query = Uri.Builder().apply {
            if (requestId.isNotBlank()) appendQueryParameter("requestId", safeId(requestId))
            beforeId?.let { appendQueryParameter("beforeId", it) }
        }.build().toString()
        val response = request(method = "GET", path = "assistant/history$query", accessToken = accessToken)
        // A missing messages array becomes an empty list, and the counters default to 0 when
        // absent.
        return MobileAssistantHistory(
            messages = parseMessages(response.optJSONArray("messages") ?: JSONArray()),
            remaining = response.optInt("remaining"),
            monthlyLimit = response.optInt("monthlyLimit"),
            nextBeforeId = response.takeIf { !it.isNull("nextBeforeId") }
                ?.optString("nextBeforeId")
                ?.takeIf(String::isNotBlank)
        )
    }

    /**
     * Returns only the assistant's reply message and the remaining count; the user's own message
     * is not echoed back in the result.
     */
    fun sendAssistantMessage(
        accessToken: String,
        requestId: String,
        message: String,
        conversationId: String
    ): MobileAssistantReply {
        // The device's current time zone ID is sent with every message.
        val body = JSONObject()
            .put("message", message)
            .put("timeZone", TimeZone.getDefault().id)
            .put("conversationId", conversationId)
        // requestId is put in the body only when not blank, so general chats send no report link.
        if (requestId.isNotBlank()) body.put("requestId", requestId)
        val response = request(
            method = "POST",
            path = "assistant/messages",
            accessToken = accessToken,
            body = body
        )
        return MobileAssistantReply(
            message = parseMessage(response.getJSONObject("message")),
            remaining = response.optInt("remaining")
        )
    }

    /**
     * A blank requestId sends the DELETE with no query; otherwise safeId checks the id before it
     * goes into the URL.
     */
    fun clearAssistantHistory(accessToken: String, requestId: String) {
        request(
            method = "DELETE",
            path = "assistant/history${if (requestId.isBlank()) "" else "?requestId=${safeId(requestId)}"}",
            accessToken = accessToken
        )
    }

    /**
     * Sends fixed test terms values; the caller supplies only the token.
     */
    fun enrollInReferralPilot(accessToken: String) {
        request(
            method = "POST",
            path = "referrals/enroll",
            accessToken = accessToken,
            body = JSONObject()
                .put("termsVersion", "pilot-test-only")
                .put("acceptTestTerms", true)
        )
    }

    fun referralDashboard(accessToken: String): MobileReferralDashboard =
        parseReferralDashboard(request("GET", "referrals", accessToken))

    /**
     * Reads the billing product catalog and returns null unless it contains a purchase entry that
     * matches this requestId; see parseReportPilot for the conditions.
     */
    fun reportPilot(accessToken: String, requestId: String): ReportPlayPilot? =
        parseReportPilot(request("GET", "billing/products", accessToken), requestId)

    /**
     * Sends the Google Play purchase token to the backend for verification.
     */
    fun verifyGooglePlayPurchase(
        accessToken: String,
        catalogVersion: String,
        offerId: String,
        productId: String,
        purchaseToken: String,
        packageName: String,
        requestId: String? = null
    ): MobileMember {
        // All checks run before any network call and throw IllegalArgumentException with a message
        // naming the bad field.
        require(catalogVersion.isNotBlank() && catalogVersion.length <= 120) { "Invalid catalog version" }
        require(offerId.matches(Regex("[a-z0-9_]{1,80}"))) { "Invalid offer id" }
        require(productId.matches(Regex("[A-Za-z0-9._-]{1,180}"))) { "Invalid Play product id" }
        require(purchaseToken.isNotBlank() && purchaseToken.length <= 4_096) { "Invalid purchase token" }
        require(packageName.matches(Regex("[A-Za-z0-9_.]{3,180}"))) { "Invalid package name" }
        val body = JSONObject()
            .put("catalogVersion", catalogVersion)
            .put("offerId", offerId)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("packageName", packageName)
        // Only the full_report offer needs a report id; for it a null requestId makes
        // requireNotNull throw, and any other offer leaves requestId out of the body.
        if (offerId == "full_report") body.put("requestId", safeId(requireNotNull(requestId)))
        // The reply is the updated member, so entitlements granted by the verified purchase show
        // up in the returned object.
        return parseMember(
            request(
                method = "POST",
                path = "billing/google-play/verify",
                accessToken = accessToken,
                body = body
            )
        )
    }

    /**
     * A blank requestId asks for usage with no query, so the path is plain "voice/usage".
     */
    fun voiceUsage(accessToken: String, requestId: String): MobileVoiceUsage {
        val query = if (requestId.isBlank()) "" else "?requestId=${safeId(requestId)}"
        return parseVoiceUsage(request("GET", "voice/usage$query", accessToken))
    }

    /**
     * Opens a realtime voice session and returns its short-lived token, the server's maximum
     * duration and the usage snapshot at start.
     */
    fun startVoiceSession(
        accessToken: String,
        requestId: String,
        language: AppLanguage,
        voice: AssistantVoice
    ): MobileVoiceSession {
        // The language enum name is lowercased, and the voice uses its apiName, so the body
        // carries API strings rather than Kotlin enum names.
        val body = JSONObject()
            .put("reportLookup", true)
            .put("language", language.name.lowercase())
            .put("voice", voice.apiName)
            .put("timeZone", TimeZone.getDefault().id)
        if (requestId.isNotBlank()) body.put("requestId", requestId)
        val response = request("POST", "voice/sessions", accessToken, body)
        return MobileVoiceSession(
            sessionId = response.getString("sessionId"),
            realtimeToken = response.getString("realtimeToken"),
            model = response.getString("model"),
            expiresAt = response.getString("expiresAt"),
            maximumSeconds = response.getInt("maximumSeconds"),
            usage = parseVoiceUsage(response.getJSONObject("usage"))
        )
    }

    /**
     * Takes the arguments chosen during a voice session and returns found=false locally, with no
     * request, when they do not form a valid lookup.
     */
    fun readVoiceReport(accessToken: String, requestId: String, args: JSONObject): JSONObject {
        val product = args.optString("product")
        val date = args.optString("date")
        val sectionId = args.optString("sectionId")
        val body = JSONObject()
            .put("requestId", requestId)
            .put("product", product)
        // Branches are tested in order: product must be annual or full; a non-blank date is
        // accepted only for annual and only as an ISO date; otherwise a section lookup needs a
        // blank date and a sectionId of 1 to 160 characters. So product "full" with a date falls
        // through to found=false.
        when {
            product !in setOf("annual", "full") -> return JSONObject().put("found", false)
            date.isNotBlank() && product == "annual" &&
                runCatching { LocalDate.parse(date) }.isSuccess -> body.put("date", date)
            date.isBlank() && sectionId.isNotBlank() && sectionId.length <= 160 ->
                body.put("sectionId", sectionId)
            else -> return JSONObject().put("found", false)
        }
        // The server's JSON is returned as is, without parsing, for the session to use directly.
        return request("POST", "assistant/reading", accessToken, body)
    }

    /**
     * Closes a session with its measured length and token counts, and returns the usage after
     * billing.
     */
    fun completeVoiceSession(
        accessToken: String,
        requestId: String,
        sessionId: String,
        durationSeconds: Int,
        metrics: RealtimeUsageMetrics
    ): MobileVoiceUsage {
        // Duration is clamped to 0..900 seconds, so 1200 is sent as 900 and -3 as 0.
        val body = JSONObject()
            .put("requestId", requestId)
            .put("durationSeconds", durationSeconds.coerceIn(0, 900))
            .put("usageMetrics", JSONObject()
                .put("model", metrics.model)
                .put("input_text_tokens", metrics.inputTextTokens)
                .put("input_audio_tokens", metrics.inputAudioTokens)
                .put("input_cached_text_tokens", metrics.inputCachedTextTokens)
                .put("input_cached_audio_tokens", metrics.inputCachedAudioTokens)
                .put("output_text_tokens", metrics.outputTextTokens)
                .put("output_audio_tokens", metrics.outputAudioTokens)
                .put("response_count", metrics.responseCount))
        return parseVoiceUsage(
            request(
                "POST",
                "voice/sessions/${safeVoiceSessionId(sessionId)}/complete",
                accessToken,
                body
            )
        )
    }

    /**
     * Unlike completeVoiceSession this sends no duration or metrics and still returns a usage
     * snapshot.
     */
    fun cancelVoiceSession(
        accessToken: String,
        requestId: String,
        sessionId: String
    ): MobileVoiceUsage {
        val query = if (requestId.isBlank()) "" else "?requestId=${safeId(requestId)}"
        return parseVoiceUsage(
            request(
                "DELETE",
                "voice/sessions/${safeVoiceSessionId(sessionId)}$query",
                accessToken
            )
        )
    }

    /**
     * Builds but does not send the request: callers get an unconnected HttpURLConnection with
     * method, timeouts, no-cache headers and an optional bearer token already set.
     */
    internal fun createConnection(
        path: String,
        accessToken: String? = null,
        method: String = "GET"
    ): HttpURLConnection {
        // Rejecting ".." and a leading "//" stops a path from climbing out of the base path or
        // being read as a different host when resolved.
        require(!path.contains("..") && !path.startsWith("//")) { "Invalid API path" }
        // GET paths get a _ts millisecond timestamp so each URL is unique, using "&" if a query
        // already exists: "me" becomes "me?_ts=<millis>" and "a?x=1" becomes "a?x=1&_ts=<millis>".
        val cacheBustedPath = when (method) {
            "GET" -> {
                val separator = if (path.contains('?')) '&' else '?'
                "$path${separator}_ts=${System.currentTimeMillis()}"
            }
            else -> path
        }
        // A leading "/" is removed so the path resolves under the base path instead of replacing
        // it from the root.
        val uri = baseUri.resolve(cacheBustedPath.removePrefix("/"))
        // Checked again after resolving, so even a path that passed the earlier test cannot reach
        // another scheme or host.
        require(uri.scheme == "https" && uri.host == baseUri.host) { "Unexpected API endpoint" }
        return (uri.toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            useCaches = false
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
            setRequestProperty("Pragma", "no-cache")
            // A blank token counts as absent, so no empty "Bearer " header is ever sent.
            accessToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
        }
    }

    /**
     * Shared by every object-returning endpoint: sends the optional body as UTF-8 JSON, reads the
     * reply, and returns it or throws; the connection is disconnected on every path.
     */
    private fun request(
        method: String,
        path: String,
        accessToken: String? = null,
        body: JSONObject? = null
    ): JSONObject {
        val connection = createConnection(path, accessToken, method)
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing to outputStream starts the request, so doOutput and Content-Type must be
                // set before this line.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // 204 carries no body, so an empty object is returned without touching any stream.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return JSONObject()
            // errorStream can be null. Then raw is null and the error is built from an empty
            // object, as it is from an error body that is not JSON (a proxy's HTML page).
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // A 2xx reply that is not JSON rethrows the parse error to the caller, while an error
            // reply that is not JSON becomes an empty object so the fallbacks below apply.
            val json = if (raw.isNullOrBlank()) JSONObject() else runCatching { JSONObject(raw) }
                .getOrElse { if (status in 200..299) throw it else JSONObject() }
            // For example a 503 with an HTML body yields apiCode "http_503" and the default French
            // message, whereas a JSON error body supplies its own code and message.
            if (status !in 200..299) {
                throw MobileApiException(
                    status = status,
                    apiCode = json.optString("code", "http_$status"),
                    message = json.optString("message", "Service temporairement indisponible")
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Like request but for array replies; it sends no body and treats a blank 2xx reply as an
     * empty array.
     */
    private fun requestArray(method: String, path: String, accessToken: String?): JSONArray {
        val connection = createConnection(path, accessToken, method)
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (status !in 200..299) {
                // A missing or non-JSON error body falls back to an empty object, giving the same
                // http_<status> code as request.
                val json = runCatching { JSONObject(raw.orEmpty()) }.getOrDefault(JSONObject())
                throw MobileApiException(
                    status = status,
                    apiCode = json.optString("code", "http_$status"),
                    message = json.optString("message", "Service temporairement indisponible")
                )
            }
            // A non-blank 2xx body that is not a JSON array throws JSONException to the caller.
            return if (raw.isNullOrBlank()) JSONArray() else JSONArray(raw)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Allows only 1 to 80 letters, digits or hyphens, so a checked value cannot hold "/", "?", "&"
     * or "=" and cannot change the path or the query it is placed in.
     */
    private fun safeId(value: String): String {
        require(value.matches(Regex("[A-Za-z0-9-]{1,80}"))) { "Invalid resource id" }
        return value
    }

    /**
     * Requires the "voice_" prefix plus 10 to 100 letters, digits, underscores or hyphens, so the
     * id fits safely as a single path segment.
     */
    private fun safeVoiceSessionId(value: String): String {
        require(value.matches(Regex("voice_[A-Za-z0-9_-]{10,100}"))) { "Invalid voice session id" }
        return value
    }

    /**
     * The parsers are in the companion so they can be used without a client, and they read only
     * the JSON passed in.
     */
    companion object {
        /**
         * Tokens and member must all be present: getString and getJSONObject throw JSONException
         * if any is missing.
         */
        fun parseAuthSession(json: JSONObject): MobileAuthSession = MobileAuthSession(
            tokens = MobileTokens(
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                expiresAt = json.getString("expiresAt")
            ),
            member = parseMember(json.getJSONObject("member"))
        )

        /**
         * Missing entitlements become an empty list and a missing locale becomes "fr";
         * currentTiming and voiceUsage stay null when their objects are absent.
         */
        fun parseMember(json: JSONObject): MobileMember {
            val entitlements = json.optJSONArray("entitlements") ?: JSONArray()
            val timing = json.optJSONObject("currentTiming")
            return MobileMember(
                id = json.getString("id"),
                email = json.getString("email"),
                displayName = json.getString("displayName"),
                locale = json.optString("locale", "fr"),
                requestId = json.optString("requestId"),
                entitlements = List(entitlements.length()) { index ->
                    entitlements.getJSONObject(index).let {
                        MobileEntitlement(it.getString("product"), it.getString("status"))
                    }
                },
                currentTiming = timing?.let {
                    MobileCurrentTiming(
                        it.optString("date"),
                        it.optInt("personalYear"),
                        it.optInt("personalMonth"),
                        it.optInt("personalDay"),
                        it.optString("theme")
                    )
                },
                voiceUsage = json.optJSONObject("voiceUsage")?.let(::parseVoiceUsage)
            )
        }

        /**
         * optString turns a JSON null into the text "null", so renewsAt and the bonus request id
         * treat that text the same as blank and become null.
         */
        fun parseVoiceUsage(json: JSONObject): MobileVoiceUsage {
            val renewsAt = json.optString("renewsAt")
            return MobileVoiceUsage(
                plan = json.optString("plan", "none"),
                monthlyAllowanceSeconds = json.optInt("monthlyAllowanceSeconds"),
                monthlyUsedSeconds = json.optInt("monthlyUsedSeconds"),
                topupRemainingSeconds = json.optInt("topupRemainingSeconds"),
                trialRemainingSeconds = json.optInt("trialRemainingSeconds"),
                sessionMaximumSeconds = json.optInt("sessionMaximumSeconds"),
                renewsAt = renewsAt.takeIf { it.isNotBlank() && it != "null" },
                feedbackBonusRemainingSeconds =
                    json.optInt("feedbackBonusRemainingSeconds").coerceIn(0, 300),
                feedbackBonusRequestId = json.optString("feedbackBonusRequestId")
                    .takeIf { it.isNotBlank() && it != "null" }
            )
        }

        /**
         * Returns null unless every check passes, so callers can treat a non-null result as a
         * usable purchase entry.
         */
        fun parseReportPilot(json: JSONObject, requestId: String): ReportPlayPilot? {
            val pilot = json.optJSONObject("googlePlayReportPilot") ?: return null
            val catalogVersion = json.optString("catalogVersion")
            val productId = pilot.optString("playProductId")
            val restoreOnly = pilot.optBoolean("restoreOnly")
            val purchasable = pilot.optBoolean("purchasable")
            // The entry must be either purchasable or restore-only, must be the full_report offer
            // and must be a one-time in-app product.
            if ((!restoreOnly && !purchasable) ||
                pilot.optString("offerId") != "full_report" ||
                pilot.optString("productType") != "inapp"
            ) return null

            // requestId must parse as a positive Long and must also match the server's string
            // exactly, so "0042" is accepted only if the server also sends "0042".
            val numericRequestId = requestId.toLongOrNull() ?: return null
            // The product id must start with a lowercase letter or digit and have at most 180
            // characters, using only lowercase letters, digits, dots and underscores.
            if (numericRequestId <= 0L ||
                pilot.optString("requestId") != requestId ||
                catalogVersion.isBlank() ||
                catalogVersion.length > 120 ||
                !productId.matches(Regex("[a-z0-9][a-z0-9._]{0,179}"))
            ) return null

            return ReportPlayPilot(
                requestId = requestId,
                productId = productId,
                catalogVersion = catalogVersion,
                restoreOnly = restoreOnly
            )
        }

        /**
         * Every field has a fallback: status "unavailable", flags false, text fields null when
         * blank or "null", and amounts null when not usable.
         */
        fun parseReferralDashboard(json: JSONObject): MobileReferralDashboard {
            val programStatus = json.optString("programStatus", "unavailable")
            val enrollmentEnabled = json.optBoolean("enrollmentEnabled", false)
            val attributionEnabled = json.optBoolean("attributionEnabled", false)

            val referralCode = json.optString("referralCode")
                .takeIf { it.isNotBlank() && it != "null" }
            val shareUrl = json.optString("shareUrl")
                .takeIf { it.startsWith("https://") }
            val enrollmentUrl = verifiedHttpsUrl(json, "enrollmentUrl")
            val termsVersion = json.optString("termsVersion")
                .takeIf { it.isNotBlank() && it != "null" }
            val commissionRateLabel = json.optString("commissionRateLabel")
                .takeIf { it.isNotBlank() && it != "null" }
            val policy = json.optJSONObject("commissionPolicy")?.let { value ->
                val eligibleTransactionTypes =
                    value.optJSONArray("eligibleTransactionTypes")?.let { values ->
                        List(values.length()) { index -> values.optString(index) }
                            .filter(String::isNotBlank)
                    }.orEmpty()
                MobileCommissionPolicy(
                    version = value.optString("version"),
                    publiclyActive = value.optBoolean("publiclyActive", false),
                    digitalRatePercent = value.optInt("digitalRatePercent", 0).coerceIn(0, 100),
                    voiceRatePercent = value.optInt("voiceRatePercent", 0).coerceIn(0, 100),
                    eligibleTransactionTypes = eligibleTransactionTypes,
                    basisLabel = value.optString("basisLabel"),
                    approvalLabel = value.optString("approvalLabel")
                )
            }
            val pendingAmount = recordedAmount(json, "pendingAmount")
            val approvedAmount = recordedAmount(json, "approvedAmount")
            val paidAmount = recordedAmount(json, "paidAmount")
            // Cut to three characters and then uppercased, so "usd" becomes "USD" and a missing
            // value becomes "USD".
            val currency = json.optString("currency", "USD")
                .take(3)
                .uppercase(Locale.ROOT)

            return MobileReferralDashboard(
                programStatus = programStatus,
                enrollmentEnabled = enrollmentEnabled,
                attributionEnabled = attributionEnabled,
                enrolled = json.optBoolean("enrolled", false),
                referralCode = referralCode,
                shareUrl = shareUrl,
                enrollmentUrl = enrollmentUrl,
                termsVersion = termsVersion,
                commissionRateLabel = commissionRateLabel,
                commissionPolicy = policy,
                pendingAmount = pendingAmount,
                approvedAmount = approvedAmount,
                paidAmount = paidAmount,
                currency = currency
            )
        }

        /**
         * optDouble returns NaN for a missing or non-numeric field, which the finite check turns
         * into null, as it does a negative amount.
         */
        private fun recordedAmount(json: JSONObject, field: String): Double? {
            val amount = json.optDouble(field)
            if (!amount.isFinite() || amount < 0.0) return null

            // The amount is kept only when the raw currency field is already three uppercase
            // letters; the default and normalising applied to the currency value in
            // parseReferralDashboard do not affect this test.
            return amount.takeIf {
                json.optString("currency").matches(Regex("[A-Z]{3}"))
            }
        }

        /**
         * Only id and title are required, plus an id in each section; missing sections or daily
         * arrays become empty lists and the other fields fall back to empty strings or defaults.
         */
        fun parseDocument(json: JSONObject): MobileDocument {
            val sections = json.optJSONArray("sections") ?: JSONArray()
            val daily = json.optJSONArray("daily") ?: JSONArray()
            return MobileDocument(
                id = json.getString("id"),
                title = json.getString("title"),
                downloadUrl = json.optString("downloadUrl").takeIf { it.startsWith("https://") },
                sections = List(sections.length()) { index ->
                    sections.getJSONObject(index).let {
                        MobileDocumentSection(
                            id = it.getString("id"),
                            title = it.optString("title"),
                            subtitle = it.optString("subtitle"),
                            body = it.optString("body"),
                            period = it.optString("period").takeIf { value -> value.isNotBlank() && value != "null" },
                            style = it.optString("style", "chapter"),
                            elevationWaitlistUrl = publicElevationWaitlist(it)
                        )
                    }
                },
                daily = List(daily.length()) { index ->
                    daily.getJSONObject(index).let { month ->
                        val days = month.optJSONArray("days") ?: JSONArray()
                        // Month fields use optInt, so a missing value becomes 0, and personal_year
                        // is read under its snake_case key.
                        MobileForecastMonth(
                            year = month.optInt("year"),
                            month = month.optInt("month"),
                            number = month.optInt("number"),
                            personalYear = month.optInt("personal_year"),
                            days = List(days.length()) { position ->
                                days.getJSONObject(position).let { day ->
                                    MobileForecastDay(
                                        day.optString("date"),
                                        day.optInt("number"),
                                        day.optString("theme")
                                    )
                                }
                            }
                        )
                    }
                }
            )
        }

        private fun parseMessages(values: JSONArray): List<MobileChatMessage> =
            List(values.length()) { index -> parseMessage(values.getJSONObject(index)) }

        /**
         * The waitlist link is kept only on assistant messages; user messages always get null,
         * even if the JSON has the field.
         */
        private fun parseMessage(json: JSONObject): MobileChatMessage = MobileChatMessage(
            id = json.getString("id"),
            role = json.getString("role"),
            content = json.getString("content"),
            createdAt = json.getString("createdAt"),
            elevationWaitlistUrl = publicElevationWaitlist(json).takeIf { json.optString("role") == "assistant" }
        )

        /**
         * Accepts only an exact match with one of three fixed URLs, so any other value, even on
         * the same host, becomes null.
         */
        internal fun publicElevationWaitlist(json: JSONObject): String? {
            val value = json.optString("elevationWaitlistUrl")
            return value.takeIf {
                it in setOf(
                    "https://www.reader-app.example/elevation/",
                    "https://www.reader-app.example/elevation/?lang=en",
                    "https://www.reader-app.example/elevation/?lang=es"
                )
            }
        }

        /**
         * A value that does not parse, is not https, has no host or carries user info in the
         * authority gives null.
         */
        private fun verifiedHttpsUrl(json: JSONObject, field: String): String? {
            val value = json.optString(field)
            val uri = runCatching { URI(value) }.getOrNull() ?: return null

            return value.takeIf { uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null }
        }

    }
}

/**
 * Checks the exact scheme and raw authority, so an added port or user info fails, and requires a
 * /c/pay/ or /g/pay/ path with a cs_test_ session id; it returns the URI in ASCII form.
 */
@Throws(URISyntaxException::class)
fun stripeTestCheckoutUrl(value: String): String {
    val uri = URI(value)
    require(uri.scheme == "https" && uri.rawAuthority == "checkout.stripe.com" && uri.rawPath.matches(Regex("/[cg]/pay/cs_test_[A-Za-z0-9]+"))) { "Invalid test checkout URL" }
    return uri.toASCIIString()
}

@Throws(URISyntaxException::class, JSONException::class)
fun pilotCheckoutDestination(kind: String, response: JSONObject): String {
    if (kind in setOf("voice", "voice_plus")) {
        require(response.optString("flow") == "subscription_update_confirm") { "Unexpected voice checkout flow" }
        val value = response.getString("confirmation_url")
        // Values over 4096 characters are rejected before parsing, and a parse error is thrown
        // again as the same IllegalArgumentException so callers see a single failure type.
        if (value.length > 4096) throw IllegalArgumentException("Invalid test subscription confirmation URL")
        val uri = try {
            URI(value)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("Invalid test subscription confirmation URL")
        }
        // The first accepted form is a test session path with no query string.
        val inactive = uri.rawPath?.matches(Regex("/p/session/test_[A-Za-z0-9_-]+")) == true && uri.rawQuery == null
        // The second form needs the fixed flow path, a query made of a single secret parameter,
        // and livemode equal to false; opt returns null for a missing livemode, which does not
        // equal false, so a missing flag is rejected.
        val active = uri.rawPath == "/p/session/flow" &&
            response.opt("livemode") == false &&
            uri.rawQuery?.matches(Regex("secret=(?:[A-Za-z0-9._~+-]|%[A-Fa-f0-9]{2})+")) == true
        // Either form must also be https on the exact billing authority with no fragment.
        if (uri.scheme == "https" && uri.rawAuthority == "billing.stripe.com" &&
            uri.rawFragment == null && (inactive || active)
        ) return uri.toASCIIString()
        throw IllegalArgumentException("Invalid test subscription confirmation URL")
    }
    return stripeTestCheckoutUrl(response.getString("checkout_url"))
}
