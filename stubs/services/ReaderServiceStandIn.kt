// Stands in for the reading service's mobile API (https://www.reader-app.example/wp-json/mdpf/v1/mobile/, its
// 31 endpoints), in memory: accounts, mailed codes, tokens, daily-action weeks,
// numerology documents, assistant, voice metering, referrals, feedback, offer stories, Play verification.
package life.mykey.divinepath.stubs

import java.security.SecureRandom
import java.text.Normalizer
import java.time.DayOfWeek.MONDAY
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset.UTC
import java.time.temporal.TemporalAdjusters.previousOrSame
import java.util.Base64
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every account, token, mailed code, voice session and story lives only in this object's memory,
 * shared by all callers until reset() clears it, so in this stub nothing outlasts the process,
 * unlike the reading service, whose accounts persist.
 */
object ReaderServiceStandIn {
    const val BASE = "/wp-json/mdpf/v1/mobile/"
    data class Mail(val to: String, val subject: String, val code: String, val sentAt: Instant)
    data class Seeded(val memberId: String, val email: String, val requestId: String, val accessToken: String, val refreshToken: String)

    private class ApiError(val status: Int, val code: String) : Exception(code)
    private class Token(val memberId: String, val expires: Instant, val pair: String)
    private class Challenge(val kind: String, val email: String, val code: String, val expires: Instant, val data: JSONObject) { var tries = 0 }
    private class Voice(val id: String, val memberId: String, val token: String, val expires: Instant, val max: Int) { var state = "open" }
    private class Member(val id: String, val email: String, var password: String?, val googleSub: String?, val displayName: String,
                         val birthName: String, val birthDate: LocalDate, val locale: String, val requestId: String, val joined: LocalDate) {
        val products = linkedMapOf<String, String>()
        var plan = "none"; var allowance = 0; var used = 0; var topup = 0; var trial = 0; var renewsAt: Instant? = null
        var bonus = 0; var bonusRequestId: String? = null; var bonusGranted = false
        var zone: ZoneId = UTC; var referralCode: String? = null
        val done = sortedMapOf<LocalDate, Pair<Int, String>>()
        val messages = mutableListOf<JSONObject>(); val asked = mutableMapOf<YearMonth, Int>()
        val feedback = mutableMapOf<String, JSONObject>()
        fun owns(product: String) = products[product] in setOf("active", "grace")
    }

    private val random = SecureRandom()
    private var offset = Duration.ZERO
    private val members = linkedMapOf<String, Member>()
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, Token>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val voices = mutableMapOf<String, Voice>()
    private val exposures = mutableMapOf<String, Pair<String, List<String>>>() // id -> member id, story ids shown
    private val stories = mutableListOf<JSONObject>()
    private val mail = mutableListOf<Mail>()
    private val recorded = mutableListOf<String>()
    private var seq = 0

    // ---- test hooks ----
    val outbox: List<Mail> @Synchronized get() = mail.toList()
    /** The exposure ids the app has recorded (offer-exposures), in order. */
    val recordedExposures: List<String> @Synchronized get() = recorded.toList()
    @Synchronized fun lastCode(email: String): String? = mail.lastOrNull { it.to.equals(email.trim(), true) }?.code
    /** Moves this stand-in's clock forward (code and token expiry, monthly voice renewal). */
    @Synchronized fun advance(duration: Duration) { offset += duration }
    @Synchronized fun expireAccessTokens() = access.replaceAll { _, t -> Token(t.memberId, now().minusSeconds(1), t.pair) }
    @Synchronized fun realtimeTokenValid(token: String) = voices.values.any { it.token == token && it.state == "open" && now() < it.expires }
    /** While set, every call gets this status with an HTML page, as a proxy in front of the service would answer. */
    @Volatile var proxyStatus: Int? = null

    @Synchronized
    fun reset() {
        listOf(members, access, refresh, challenges, voices, exposures).forEach { it.clear() }
        stories.clear(); mail.clear(); recorded.clear(); seq = 0; offset = Duration.ZERO; proxyStatus = null
        PlayPurchaseLedger.reset(); PriceCatalogueStandIn.reset()
    }

    /** Creates a member directly (no mailed code) and signs it in; `products` are granted as active. */
    @Synchronized
    fun seedMember(email: String, password: String = "Stand-in#1", displayName: String = "Test Reader", birthDate: String = "1990-05-17",
                   locale: String = "en", products: Collection<String> = listOf("voice_trial")): Seeded {
        val m = newMember(email, password, null, displayName, displayName, LocalDate.parse(birthDate), locale, products)
        val s = session(m)
        return Seeded(m.id, m.email, m.requestId, s.getString("accessToken"), s.getString("refreshToken"))
    }

    /** Grants a product as a verified purchase would (test-only: how a test sets something paid). */
    @Synchronized fun grant(email: String, product: String) = grantProduct(byEmail(email) ?: error("no member $email"), product)

    // ---- HTTP ----
    @Synchronized
    fun answer(request: RecordedRequest): MockResponse = try {
        proxyStatus?.let { return MockResponse().setResponseCode(it).setHeader("Content-Type", "text/html").setBody("<html><body><h1>$it</h1></body></html>") }
        val url = request.requestUrl ?: fail(400, "rest_invalid_path")
        val path = url.encodedPath
        if (path.contains("..") || path.contains("//") || !path.startsWith(BASE)) fail(404, "rest_no_route")
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { fail(400, "rest_invalid_json") }
        val bearer = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        StandInServer.json(200, route(Call(request.method ?: "", path.removePrefix(BASE), url, body, bearer)).toString())
    } catch (e: ApiError) {
        val message = e.code.removePrefix("mdpf_mobile_").removePrefix("rest_").replace('_', ' ').replaceFirstChar(Char::uppercase)
        StandInServer.json(e.status, obj("code" to e.code, "message" to message, "data" to obj("status" to e.status)).toString())
    } catch (e: Exception) { // a bug here: a JSON 500, as a crashed handler of the real service would give
        StandInServer.json(500, obj("code" to "internal_server_error", "message" to e.toString()).toString())
    }

    private class Call(val method: String, val route: String, val url: HttpUrl, val b: JSONObject, val bearer: String?) {
        var g: List<String> = emptyList()
        fun on(m: String, pattern: String) = m == method && Regex(pattern).matchEntire(route)?.also { g = it.groupValues } != null
        fun q(name: String): String? = url.queryParameter(name)
    }

    private fun route(c: Call): Any = when {
        c.on("POST", "auth/login") -> byEmail(c.b.optString("email"))
            ?.takeIf { it.password != null && it.password == c.b.optString("password") }?.let(::session) ?: fail(401, "mdpf_mobile_invalid_credentials")
        c.on("POST", "auth/register-preview") -> registerPreview(c.b)
        c.on("POST", "auth/verify-registration") -> verifyRegistration(c.b)
        // An unknown e-mail also gets a token (no account enumeration), but no code is mailed.
        c.on("POST", "auth/password-reset/request") -> byEmail(c.b.optString("email")).let { m ->
            challenge("reset", m?.email ?: c.b.optString("email").trim(), JSONObject(), m != null)
        }
        c.on("POST", "auth/password-reset/confirm") -> resetConfirm(c.b)
        c.on("POST", "auth/google") -> google(c.b)
        c.on("POST", "auth/refresh") -> { // rotates: the old pair stops working
            val t = refresh.remove(c.b.optString("refreshToken")) ?: fail(401, "mdpf_mobile_invalid_refresh")
            access.remove(t.pair)
            if (now() >= t.expires) fail(401, "mdpf_mobile_invalid_refresh")
            session(members.getValue(t.memberId))
        }
        c.on("POST", "auth/logout") -> member(c).let { access.remove(c.bearer)?.let { t -> refresh.remove(t.pair) }; obj("loggedOut" to true) }
        c.on("GET", "me") -> memberJson(member(c))
        c.on("GET", "buyer-feedback") -> member(c).let { m ->
            ownRequest(m, c.q("requestId") ?: "-")
            obj("eligible" to eligible(m, c.q("document")), "bonusAlreadyGranted" to m.bonusGranted)
        }
        c.on("POST", "buyer-feedback") -> submitFeedback(member(c), c.b)
        c.on("GET", "offer-stories") -> offerStories(member(c), c)
        c.on("POST", "offer-exposures") -> { // the app may send it without a token
            val (owner, shown) = exposures[c.b.optString("exposureId")] ?: fail(404, "mdpf_mobile_exposure_not_found")
            if (c.bearer != null && member(c).id != owner) fail(403, "mdpf_mobile_exposure_forbidden")
            if (c.b.optString("storyId").let { it.isNotEmpty() && it !in shown }) fail(400, "rest_invalid_param")
            recorded += c.b.optString("exposureId")
            obj("recorded" to true)
        }
        c.on("GET", "library") -> library(member(c))
        c.on("GET", "(reports|previews|forecasts)/([A-Za-z0-9-]{1,80})") -> document(member(c), c.g[1], c.g[2])
        c.on("GET", "daily-actions") -> member(c).let { week(it, ownRequest(it, c.q("requestId") ?: "-"), c.q("date"), c.q("timezone"), c.q("lang")) }
        c.on("POST", "daily-actions") -> setDone(member(c), c.b)
        c.on("GET", "assistant/history") -> history(member(c), c)
        c.on("POST", "assistant/messages") -> ask(member(c), c.b)
        c.on("DELETE", "assistant/history") -> member(c).let { m ->
            ownRequest(m, c.q("requestId")); obj("deleted" to m.messages.size).also { m.messages.clear() }
        }
        c.on("POST", "referrals/enroll") -> member(c).let { m ->
            if (c.b.optString("termsVersion") != "pilot-test-only" || !c.b.optBoolean("acceptTestTerms")) fail(400, "mdpf_mobile_terms_required")
            if (m.referralCode == null) m.referralCode = "R${m.requestId}" + randomId(6).uppercase().filter(Char::isLetterOrDigit).take(4)
            obj("enrolled" to true, "referralCode" to m.referralCode)
        }
        c.on("GET", "referrals") -> referrals(member(c))
        c.on("GET", "billing/products") -> member(c).let { m ->
            obj("catalogVersion" to PriceCatalogueStandIn.version, "googlePlayReportPilot" to obj("playProductId" to PriceCatalogueStandIn.REPORT_PRODUCT,
                "restoreOnly" to m.owns("full_report"), "purchasable" to !m.owns("full_report"), "offerId" to "full_report",
                "productType" to "inapp", "requestId" to m.requestId))
        }
        c.on("POST", "billing/google-play/verify") -> verifyPurchase(member(c), c.b)
        c.on("GET", "voice/usage") -> member(c).let { ownRequest(it, c.q("requestId")); usage(it) }
        c.on("POST", "voice/sessions") -> startVoice(member(c), c.b)
        c.on("POST", "voice/sessions/(voice_[A-Za-z0-9_-]{10,100})/complete") -> endVoice(member(c), c.g[1], c.b.optString("requestId"), c.b)
        c.on("DELETE", "voice/sessions/(voice_[A-Za-z0-9_-]{10,100})") -> endVoice(member(c), c.g[1], c.q("requestId"), null)
        c.on("POST", "assistant/reading") -> reading(member(c), c.b)
        else -> fail(404, "rest_no_route")
    }

    // ---- accounts and tokens ----
    private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun now(): Instant = Instant.now().plus(offset)
    private fun today(m: Member): LocalDate = LocalDate.ofInstant(now(), m.zone)
    private fun randomId(bytes: Int = 24) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    private fun byEmail(email: String) = members.values.firstOrNull { it.email.equals(email.trim(), true) }
    private fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)
    private fun lang(value: String?) = value?.takeIf { it in setOf("fr", "en", "es") } ?: fail(400, "rest_invalid_param")
    private fun date(value: String?) = runCatching { LocalDate.parse(value) }.getOrNull() ?: fail(400, "rest_invalid_param")
    private fun zone(value: String?) = runCatching { ZoneId.of(value) }.getOrNull() ?: fail(400, "rest_invalid_param")

    private fun member(c: Call): Member {
        val t = access[c.bearer ?: fail(401, "mdpf_mobile_auth_required")] ?: fail(401, "mdpf_mobile_invalid_token")
        if (now() >= t.expires) fail(401, "mdpf_mobile_token_expired")
        val m = members.getValue(t.memberId)
        while (m.renewsAt?.let { now() >= it } == true) { m.used = 0; m.renewsAt = m.renewsAt!!.plus(Duration.ofDays(30)) }
        return m
    }

    /** A requestId sent by the app must be this member's report id; null or blank means "the member's". */
    private fun ownRequest(m: Member, requestId: String?): String =
        if (requestId.isNullOrBlank() || requestId == m.requestId) m.requestId else fail(404, "mdpf_mobile_request_not_found")

    private fun newMember(email: String, password: String?, googleSub: String?, name: String, birthName: String, born: LocalDate, locale: String, products: Collection<String>): Member {
        seq++
        val m = Member("member-$seq", email.trim(), password, googleSub, name, birthName, born, locale, (1000 + seq).toString(), LocalDate.ofInstant(now(), UTC))
        members[m.id] = m
        products.forEach { grantProduct(m, it) }
        return m
    }

    private fun grantProduct(m: Member, product: String) {
        m.products[product] = "active"
        when (product) {
            "voice_trial" -> if (m.plan == "none") { m.plan = "trial"; m.trial = PriceCatalogueStandIn.trialSeconds }
            "voice_essential", "voice_plus" -> {
                if (product == "voice_plus" && m.owns("voice_essential")) m.products["voice_essential"] = "replaced"
                m.plan = product.removePrefix("voice_"); m.allowance = PriceCatalogueStandIn.seconds(product); m.used = 0
                m.renewsAt = now().plus(Duration.ofDays(30))
            }
            "voice_topup" -> { m.products.remove(product); m.topup += PriceCatalogueStandIn.seconds(product) }
        }
    }

    private fun session(m: Member): JSONObject {
        val a = "at_" + randomId(); val r = "rt_" + randomId(); val expires = now().plus(Duration.ofMinutes(15))
        access[a] = Token(m.id, expires, r); refresh[r] = Token(m.id, now().plus(Duration.ofDays(30)), a)
        return obj("accessToken" to a, "refreshToken" to r, "expiresAt" to expires.toString(), "member" to memberJson(m))
    }

    private fun checkPassword(p: String) {
        if (p.length < 8 || p.none(Char::isUpperCase) || p.none(Char::isLowerCase) || p.none(Char::isDigit) || p.none { !it.isLetterOrDigit() && !it.isWhitespace() })
            fail(400, "mdpf_mobile_weak_password")
    }

    private fun birthDate(value: String) = runCatching { LocalDate.parse(value) }.getOrNull()
        ?.takeIf { it.year >= 1900 && it < LocalDate.now(UTC) } ?: fail(400, "mdpf_mobile_invalid_birth_date")

    private fun challenge(kind: String, email: String, data: JSONObject, send: Boolean): JSONObject {
        if (challenges.values.count { it.kind == kind && it.email.equals(email, true) && it.expires > now() } >= 5) fail(429, "mdpf_mobile_too_many_requests")
        val code = "%06d".format(random.nextInt(1_000_000)); val token = randomId(); val expires = now().plus(Duration.ofMinutes(15))
        challenges[token] = Challenge(kind, email, code, expires, data)
        if (send) {
            val subject = if (kind == "register") "Your verification code" else "Your password reset code"
            // In this stub the code is never mailed: it goes into the in-memory outbox that outbox
            // and lastCode read, and is printed to standard output, whereas the reading service
            // sends it by e-mail.
            mail += Mail(email, subject, code, now()); println("[reader stand-in] mail to $email: $subject: $code")
        }
        return obj((if (kind == "register") "verificationToken" else "resetToken") to token, "email" to email, "expiresAt" to expires.toString())
    }

    /** The challenge behind a token once its code matches: 404 unknown, 410 expired, 400 wrong code, 429 from the 5th wrong code. */
    private fun solve(kind: String, token: String, code: String): Challenge {
        val ch = challenges[token]?.takeIf { it.kind == kind } ?: fail(404, "mdpf_mobile_code_not_found")
        if (now() >= ch.expires) { challenges.remove(token); fail(410, "mdpf_mobile_code_expired") }
        if (ch.tries >= 5) fail(429, "mdpf_mobile_too_many_attempts")
        if (code != ch.code) fail(if (++ch.tries >= 5) 429 else 400, if (ch.tries >= 5) "mdpf_mobile_too_many_attempts" else "mdpf_mobile_invalid_code")
        return challenges.remove(token)!!
    }

    private fun registerPreview(b: JSONObject): JSONObject {
        val email = b.optString("email").trim()
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "mdpf_mobile_invalid_email")
        if (b.optString("birthName").isBlank()) fail(400, "mdpf_mobile_invalid_name")
        birthDate(b.optString("birthDate")); lang(b.optString("language")); checkPassword(b.optString("password"))
        if (!b.optBoolean("consent")) fail(400, "mdpf_mobile_consent_required")
        if (byEmail(email) != null) fail(409, "mdpf_mobile_email_exists")
        return challenge("register", email, b, true)
    }

    private fun verifyRegistration(b: JSONObject): JSONObject {
        val ch = solve("register", b.optString("verificationToken"), b.optString("code")); val d = ch.data
        if (byEmail(ch.email) != null) fail(409, "mdpf_mobile_email_exists")
        return session(newMember(ch.email, d.optString("password"), null, d.optString("usedName").ifBlank { d.optString("birthName") },
            d.optString("birthName"), LocalDate.parse(d.optString("birthDate")), d.optString("language"), listOf("voice_trial")))
    }

    private fun resetConfirm(b: JSONObject): JSONObject {
        val pending = challenges[b.optString("resetToken")]
        if (pending?.kind == "reset" && now() < pending.expires) checkPassword(b.optString("newPassword")) // before the code: no try used up
        val m = byEmail(solve("reset", b.optString("resetToken"), b.optString("code")).email) ?: fail(400, "mdpf_mobile_invalid_code")
        m.password = b.optString("newPassword")
        access.values.removeIf { it.memberId == m.id }; refresh.values.removeIf { it.memberId == m.id }
        return obj("reset" to true)
    }

    private fun google(b: JSONObject): JSONObject {
        val claims = GoogleIdTokens.verify(b.optString("idToken")) ?: fail(401, "mdpf_mobile_google_invalid_token")
        if (b.optString("nonce").isEmpty() || claims.optString("nonce") != b.optString("nonce")) fail(401, "mdpf_mobile_google_nonce_mismatch")
        if (!claims.optBoolean("email_verified")) fail(401, "mdpf_mobile_google_unverified_email")
        val sub = claims.getString("sub")
        (members.values.firstOrNull { it.googleSub == sub } ?: byEmail(claims.getString("email")))?.let {
            if (it.googleSub != sub) fail(409, "mdpf_mobile_google_link_required")
            return session(it)
        }
        val birthName = b.optString("birthName").trim()
        if (birthName.isBlank() || b.optString("birthDate").isBlank()) fail(428, "mdpf_mobile_google_profile_required")
        val born = birthDate(b.optString("birthDate"))
        if (!b.optBoolean("consent")) fail(400, "mdpf_mobile_consent_required")
        return session(newMember(claims.getString("email"), null, sub, b.optString("usedName").trim().ifBlank { birthName }, birthName, born,
            lang(b.optString("language")), listOf("voice_trial")))
    }

    private fun memberJson(m: Member): JSONObject {
        val day = today(m); val (py, pm, pd) = personal(m, day)
        return obj("id" to m.id, "email" to m.email, "displayName" to m.displayName, "locale" to m.locale, "requestId" to m.requestId,
            "entitlements" to JSONArray(m.products.map { (p, s) -> obj("product" to p, "status" to s) }),
            "currentTiming" to obj("date" to day.toString(), "personalYear" to py, "personalMonth" to pm, "personalDay" to pd, "theme" to theme(pd)),
            "voiceUsage" to usage(m))
    }

    // ---- numerology: digit sums reduced to 1..9 (texts are English whatever the language asked) ----
    private val themes = listOf("beginnings", "cooperation", "expression", "structure", "change", "care", "reflection", "achievement", "completion")
    private val themesFr = listOf("commencement", "coopération", "expression", "structure", "changement", "soin", "réflexion", "accomplissement", "achèvement")
    private fun theme(n: Int, m: Member? = null) = m?.say(themes[n - 1], themesFr[n - 1]) ?: themes[n - 1]
    private fun reduce(value: Int): Int { var n = value.coerceAtLeast(1); while (n > 9) n = n.toString().sumOf { it - '0' }; return n }
    private fun universal(d: LocalDate) = reduce(reduce(d.year) + d.monthValue + d.dayOfMonth)
    private fun personal(m: Member, d: LocalDate): Triple<Int, Int, Int> {
        val year = reduce(m.birthDate.monthValue + m.birthDate.dayOfMonth + reduce(d.year)); val month = reduce(year + d.monthValue)
        return Triple(year, month, reduce(month + d.dayOfMonth))
    }
    private fun letters(text: String, pick: (Char) -> Boolean = { true }) =
        reduce(Normalizer.normalize(text.uppercase(), Normalizer.Form.NFD).filter { it in 'A'..'Z' && pick(it) }.sumOf { (it - 'A') % 9 + 1 })
    private fun lifePath(m: Member) = reduce(m.birthDate.toString().filter(Char::isDigit).sumOf { it - '0' })

    // ---- documents: written in French for a member whose locale is fr, in English otherwise, under the service's titles ----
    private fun Member.say(en: String, fr: String) = if (locale == "fr") fr else en
    private fun title(m: Member, kind: String) = when (kind) {
        "previews" -> m.say("Your numerology preview", "Ton aperçu numérologique")
        "reports" -> m.say("Your complete report", "Ton rapport complet")
        else -> m.say("Your personal forecasts", "Tes prévisions personnelles")
    }
    private fun library(m: Member) = JSONArray().apply {
        fun item(id: String, type: String, title: String, subtitle: String) =
            put(obj("id" to id, "type" to type, "title" to title, "subtitle" to subtitle, "status" to "ready", "updatedAt" to m.joined.toString()))
        item("preview-${m.requestId}", "free_preview", title(m, "previews"), m.displayName)
        if (m.owns("full_report")) item(m.requestId, "full_report", title(m, "reports"), m.birthName)
        if (m.owns("annual_forecasts")) item("forecast-${m.requestId}", "annual_forecasts", title(m, "forecasts"), forecastStart(m).toString())
    }
    private fun section(id: String, title: String, body: String, period: String? = null) =
        obj("id" to id, "title" to title, "subtitle" to "", "body" to body, "period" to period, "style" to "chapter")

    private fun reportSections(m: Member): List<JSONObject> {
        val vowels = "AEIOUY"; val year = today(m).year
        fun chapter(id: String, name: String, n: Int, source: String) =
            section(id, m.say("$name: $n", "$name : $n"), m.say("$source reduces to $n: a path of ", "$source se réduit à $n : un chemin de ") + "${theme(n, m)}.")
        return listOf(chapter("life_path", m.say("Life path", "Chemin de vie"), lifePath(m), m.birthDate.toString()),
            chapter("expression", "Expression", letters(m.birthName), m.birthName),
            chapter("soul_urge", m.say("Soul urge", "Élan du cœur"), letters(m.birthName) { it in vowels }, m.say("The vowels of ", "Les voyelles de ") + m.birthName),
            chapter("personality", m.say("Personality", "Personnalité"), letters(m.birthName) { it !in vowels }, m.say("The consonants of ", "Les consonnes de ") + m.birthName),
            chapter("personal_year_$year", m.say("Personal year $year", "Année personnelle $year"), personal(m, LocalDate.of(year, 1, 1)).first,
                m.say("Your birthday in $year", "Ton anniversaire en $year"))) +
            // A French report ends with a gesture in the wording the app curates, chosen by the life path.
            listOfNotNull(section("gesture", "Ton geste", gesturesFr[lifePath(m) % gesturesFr.size]).takeIf { m.locale == "fr" })
    }
    private val gesturesFr = listOf(
        "Sur ton trajet habituel, prends un autre chemin et remarque ce qui éveille ta curiosité. Qu’aimerais-tu garder de cette expérience demain ?",
        "Change un détail de ta routine et remarque ce que ça t’apporte. Qu’aimerais-tu garder de cette expérience demain ?",
        "Si ton projet créatif tournait en rond, tu pourrais changer de matière avec les fournitures déjà disponibles. " +
            "Un essai sur une chute de papier permettrait d’explorer une direction nouvelle sans abandonner ton objectif. Qu’aimerais-tu garder de cette expérience demain ?")

    private fun forecastStart(m: Member): LocalDate = m.joined.withDayOfMonth(1)
    private fun forecastMonths(m: Member) = (0L until 12L).map { forecastStart(m).plusMonths(it) }
    private fun forecastSections(m: Member): List<JSONObject> {
        val start = forecastStart(m); val py = personal(m, start).first
        return listOf(section("annual_year_${start.year}", m.say("Year ", "Année ") + start.year,
                m.say("Personal year $py: ", "Année personnelle $py : ") + "${theme(py, m)}.", start.year.toString())) +
            forecastMonths(m).map { d ->
                val n = personal(m, d).second; val month = YearMonth.from(d).toString()
                section("annual_month_%d_%02d".format(d.year, d.monthValue), month, m.say("Personal month $n: ", "Mois personnel $n : ") + "${theme(n, m)}.", month)
            }
    }

    private fun document(m: Member, kind: String, id: String): JSONObject {
        val title = title(m, kind)
        val (own, product) = when (kind) {
            "previews" -> "preview-${m.requestId}" to null
            "reports" -> m.requestId to "full_report"
            else -> "forecast-${m.requestId}" to "annual_forecasts"
        }
        if (id != own) fail(404, "mdpf_mobile_document_not_found")
        if (product != null && !m.owns(product)) fail(403, "mdpf_mobile_document_locked")
        return when (kind) {
            "previews" -> obj("id" to id, "title" to title, "sections" to JSONArray(reportSections(m).take(1)))
            "reports" -> obj("id" to id, "title" to title, "sections" to JSONArray(reportSections(m)))
            else -> obj("id" to id, "title" to title, "sections" to JSONArray(forecastSections(m)), "daily" to JSONArray(forecastMonths(m).map { first ->
                val (py, pm) = personal(m, first)
                obj("year" to first.year, "month" to first.monthValue, "number" to pm, "personal_year" to py,
                    "days" to JSONArray((0L until first.lengthOfMonth()).map { first.plusDays(it) }.map { d ->
                        val n = personal(m, d).third
                        obj("date" to d.toString(), "number" to n, "theme" to theme(n, m))
                    }))
            }))
        }
    }

    // ---- daily actions: the Monday-to-Sunday week holding the date; the weekly key opens at 3 done days ----
    private fun dayReading(n: Int) = "Day $n: a day of ${theme(n)}."
    private fun monday(d: LocalDate): LocalDate = d.with(previousOrSame(MONDAY))

    private fun week(m: Member, requestId: String, dateText: String?, timezone: String?, language: String?): JSONObject {
        val day = date(dateText); m.zone = zone(timezone); lang(language)
        val personalSource = m.owns("full_report") || m.owns("annual_forecasts")
        fun numberOf(d: LocalDate) = m.done[d] ?: if (personalSource) personal(m, d).third to "personal" else universal(d) to "universal"
        val dates = (0L..6L).map { monday(day).plusDays(it) }
        val days = dates.map { d ->
            val (n, source) = numberOf(d)
            obj("date" to d.toString(), "done" to (d in m.done), "number" to n, "source" to source,
                "action" to "Take one concrete step toward ${theme(n)}.", "reading" to dayReading(n)).apply {
                if (personalSource) put("personalDay", personal(m, d).third)
                if (m.owns("full_report")) put("reportReading", "Life path ${lifePath(m)} meets day $n.")
            }
        }
        val doneDays = days.filter { it.getBoolean("done") }
        val key = reduce(doneDays.sumOf { it.getInt("number") })
        val (n, source) = numberOf(day)
        val previous = m.done.keys.map(::monday).filter { it < dates[0] }.distinct().sortedDescending().map { start ->
            obj("weekStart" to start.toString(), "weekEnd" to start.plusDays(6).toString(), "completedCount" to m.done.keys.count { monday(it) == start })
        }
        return obj("requestId" to requestId, "weekStart" to dates[0].toString(), "days" to JSONArray(days),
            "weeklyKey" to obj("weekStart" to dates[0].toString(), "weekEnd" to dates[6].toString(), "completedCount" to doneDays.size,
                "threshold" to 3, "unlocked" to (doneDays.size >= 3),
                "actions" to JSONArray(doneDays.map { obj("date" to it.getString("date"), "action" to it.getString("action")) }),
                "connection" to if (doneDays.isEmpty()) "No action completed this week yet."
                    else "Your completed days (${doneDays.joinToString { it.getInt("number").toString() }}) reduce to $key: ${theme(key)}.",
                "question" to "Where did you feel ${theme(key)} this week?"),
            "previousKeys" to JSONArray(previous),
            "todayGuidance" to obj("date" to day.toString(), "source" to source, "number" to n, "reading" to dayReading(n))).apply {
            if (personalSource) put("personalDay", personal(m, day).third)
            if (m.owns("annual_forecasts")) put("forecastStartDate", forecastStart(m).toString())
        }
    }

    private fun setDone(m: Member, b: JSONObject): JSONObject {
        val requestId = ownRequest(m, b.optString("requestId").ifBlank { "-" })
        val day = date(b.optString("date"))
        if (day > LocalDate.ofInstant(now(), zone(b.optString("timezone")))) fail(400, "mdpf_mobile_action_future")
        if (!b.has("done")) fail(400, "rest_missing_callback_param")
        if (!b.getBoolean("done")) m.done.remove(day)
        else if (b.optInt("number") in 1..9 && b.optString("source") in setOf("personal", "universal")) m.done[day] = b.optInt("number") to b.optString("source")
        else fail(400, "rest_invalid_param")
        return week(m, requestId, b.optString("date"), b.optString("timezone"), b.optString("lang"))
    }

    // ---- assistant: pages of 20, oldest first; nextBeforeId is the page's oldest id while older ones remain ----
    private fun limit(m: Member) = if (m.owns("assistant_text")) 100 else if (m.owns("full_report")) 20 else 3
    private fun remaining(m: Member) = (limit(m) - (m.asked[YearMonth.from(today(m))] ?: 0)).coerceAtLeast(0)
    private fun message(role: String, content: String) = obj("id" to "msg-${++seq}", "role" to role, "content" to content, "createdAt" to now().toString())

    private fun history(m: Member, c: Call): JSONObject {
        ownRequest(m, c.q("requestId"))
        val end = c.q("beforeId")?.takeIf { it.isNotBlank() }?.let { id ->
            m.messages.indexOfFirst { it.getString("id") == id }.takeIf { it >= 0 } ?: fail(400, "rest_invalid_param")
        } ?: m.messages.size
        val start = (end - 20).coerceAtLeast(0)
        return obj("messages" to JSONArray(m.messages.subList(start, end).toList()), "remaining" to remaining(m), "monthlyLimit" to limit(m),
            "nextBeforeId" to if (start > 0) m.messages[start].getString("id") else null)
    }

    private fun ask(m: Member, b: JSONObject): JSONObject {
        if (b.has("requestId")) ownRequest(m, b.optString("requestId"))
        val text = b.optString("message").trim()
        if (text.isEmpty() || text.length > 2000) fail(400, "rest_invalid_param")
        runCatching { ZoneId.of(b.optString("timeZone")) }.getOrNull()?.let { m.zone = it }
        if (remaining(m) <= 0) fail(429, "mdpf_mobile_assistant_limit")
        m.asked.merge(YearMonth.from(today(m)), 1, Int::plus)
        val q = letters(text); val d = personal(m, today(m)).third
        m.messages += message("user", text)
        val reply = message("assistant", "Your question “${text.take(80)}” reduces to $q (${theme(q)}); today is a personal day $d (${theme(d)}).")
        m.messages += reply
        return obj("message" to reply, "remaining" to remaining(m))
    }

    /** What the voice model reads through read_member_report: a report section, a forecast section or a forecast day. */
    private fun reading(m: Member, b: JSONObject): JSONObject {
        ownRequest(m, b.optString("requestId"))
        val product = b.optString("product"); val sectionId = b.optString("sectionId")
        if (!m.owns(if (product == "full") "full_report" else "annual_forecasts")) return obj("found" to false, "reason" to "not_owned")
        if (product == "annual" && b.optString("date").isNotBlank()) {
            val d = date(b.optString("date"))
            if (d < forecastStart(m) || d >= forecastStart(m).plusMonths(12)) return obj("found" to false, "reason" to "out_of_range")
            val (py, pm, pd) = personal(m, d)
            return obj("found" to true, "product" to product, "date" to d.toString(), "personalYear" to py, "personalMonth" to pm,
                "personalDay" to pd, "theme" to theme(pd), "reading" to dayReading(pd))
        }
        val sections = if (product == "full") reportSections(m) else forecastSections(m)
        val s = sections.firstOrNull { it.getString("id") == sectionId }
            ?: return obj("found" to false, "reason" to "unknown_section", "sectionIds" to JSONArray(sections.map { it.getString("id") }))
        return obj("found" to true, "product" to product, "sectionId" to sectionId, "title" to s.getString("title"), "body" to s.getString("body"))
    }

    // ---- referrals (no purchase is attributed to a code here, so every amount is zero) ----
    private fun referrals(m: Member) = obj("programStatus" to "pilot", "enrollmentEnabled" to true, "attributionEnabled" to true,
        "enrolled" to (m.referralCode != null), "referralCode" to m.referralCode, "shareUrl" to m.referralCode?.let { "https://www.reader-app.example/r/$it" },
        "enrollmentUrl" to "https://www.reader-app.example/referrals/", "termsVersion" to "pilot-test-only", "commissionRateLabel" to "20%",
        "commissionPolicy" to obj("version" to "pilot-test-only", "publiclyActive" to false, "digitalRatePercent" to 20, "voiceRatePercent" to 10,
            "eligibleTransactionTypes" to JSONArray(listOf("full_report", "annual_forecasts", "voice_essential", "voice_plus")),
            "basisLabel" to "Net of taxes and store fees", "approvalLabel" to "After 30 days"),
        "pendingAmount" to 0.0, "approvedAmount" to 0.0, "paidAmount" to 0.0, "currency" to "USD")

    // ---- feedback (idempotent on submissionId; the 300 s voice bonus once per report) and offer stories (published comments) ----
    private fun eligible(m: Member, document: String?) = when (document) {
        "full" -> m.owns("full_report"); "annual" -> m.owns("annual_forecasts"); else -> fail(400, "rest_invalid_param")
    }

    private fun submitFeedback(m: Member, b: JSONObject): JSONObject {
        val id = b.optString("submissionId")
        m.feedback[id]?.let { return it }
        if (!id.matches(Regex("[0-9a-fA-F-]{36}"))) fail(400, "rest_invalid_param")
        if (b.optLong("requestId") != m.requestId.toLong()) fail(404, "mdpf_mobile_request_not_found")
        val comment = b.optString("comment").trim()
        if (comment.isEmpty() || comment.length > 3000 || b.optString("publicName").length > 80 || b.optString("location").length > 100) fail(400, "rest_invalid_param")
        if (!eligible(m, b.optString("document"))) fail(403, "mdpf_mobile_feedback_not_eligible")
        val bonus = if (m.bonusGranted) 0 else 300
        if (bonus > 0) { m.bonusGranted = true; m.bonus = 300; m.bonusRequestId = m.requestId }
        if (b.optBoolean("publicConsent")) stories += obj("id" to "story-${++seq}", "document" to b.optString("document"), "locale" to b.optString("locale"),
            "text" to comment, "signature" to listOf(b.optString("publicName"), b.optString("location")).filter(String::isNotBlank).joinToString(", ").ifBlank { "—" })
        return obj("received" to true, "bonusSeconds" to bonus).also { m.feedback[id] = it }
    }

    private fun offerStories(m: Member, c: Call): JSONObject {
        ownRequest(m, c.q("requestId") ?: "-")
        val document = if (c.q("offer") == "annual") "annual" else "full"
        val shown = stories.filter { it.getString("document") == document && it.getString("locale") == c.q("locale") }
            .map { obj("id" to it.getString("id"), "text" to it.getString("text"), "signature" to it.getString("signature")) }
        val id = "exposure-${++seq}"
        exposures[id] = m.id to shown.map { it.getString("id") }
        return obj("exposureId" to id, "variant" to if (shown.isEmpty()) "control" else "stories", "stories" to JSONArray(shown))
    }

    // ---- Play purchase verification: only tokens the Play stand-in recorded, each bound to one member ----
    private fun verifyPurchase(m: Member, b: JSONObject): JSONObject {
        val offer = b.optString("offerId"); val token = b.optString("purchaseToken")
        if (b.optString("catalogVersion") != PriceCatalogueStandIn.version) fail(409, "mdpf_mobile_catalog_changed")
        val product = PriceCatalogueStandIn.productId(offer) ?: fail(400, "rest_invalid_param")
        if (b.optString("productId") != product) fail(400, "mdpf_mobile_product_mismatch")
        if (offer == "full_report" && b.optString("requestId") != m.requestId) fail(409, "mdpf_mobile_report_mismatch")
        val purchase = PlayPurchaseLedger.find(token)
        if (purchase == null || purchase.productId != product || purchase.packageName != b.optString("packageName")) fail(400, "mdpf_mobile_purchase_invalid")
        val fresh = purchase.memberId == null
        if (!PlayPurchaseLedger.claim(token, m.id)) fail(409, "mdpf_mobile_purchase_used")
        if (fresh) grantProduct(m, offer)
        return memberJson(m)
    }

    // ---- voice, metered in seconds ----
    private fun available(m: Member) = m.bonus + when (m.plan) {
        "essential", "plus" -> (m.allowance - m.used).coerceAtLeast(0) + m.topup
        "trial" -> m.trial
        else -> 0
    }

    private fun usage(m: Member) = obj("plan" to m.plan, "monthlyAllowanceSeconds" to m.allowance, "monthlyUsedSeconds" to m.used,
        "topupRemainingSeconds" to m.topup, "trialRemainingSeconds" to m.trial, "sessionMaximumSeconds" to PriceCatalogueStandIn.sessionMaximumSeconds,
        "renewsAt" to m.renewsAt?.toString(), "feedbackBonusRemainingSeconds" to m.bonus, "feedbackBonusRequestId" to m.bonusRequestId)

    private fun startVoice(m: Member, b: JSONObject): JSONObject {
        if (b.has("requestId")) ownRequest(m, b.optString("requestId"))
        lang(b.optString("language"))
        if (b.optString("voice") !in setOf("marin", "ash")) fail(400, "rest_invalid_param")
        if (m.plan == "none" && m.bonus == 0) fail(403, "mdpf_mobile_voice_not_entitled")
        val seconds = minOf(PriceCatalogueStandIn.sessionMaximumSeconds, available(m))
        if (seconds <= 0) fail(403, "mdpf_mobile_voice_exhausted")
        val s = Voice("voice_" + randomId(18), m.id, "ek_" + randomId(), now().plus(Duration.ofMinutes(10)), seconds)
        voices[s.id] = s
        return obj("sessionId" to s.id, "realtimeToken" to s.token, "model" to "gpt-realtime", "expiresAt" to s.expires.toString(),
            "maximumSeconds" to seconds, "usage" to usage(m))
    }

    /** complete (with a body) charges the seconds: bonus, then allowance or trial, then top-up; cancel (no body) charges nothing. */
    private fun endVoice(m: Member, id: String, requestId: String?, body: JSONObject?): JSONObject {
        ownRequest(m, requestId)
        val s = voices[id]?.takeIf { it.memberId == m.id } ?: fail(404, "mdpf_mobile_voice_session_not_found")
        if (s.state == "completed" || (body != null && s.state != "open")) fail(409, "mdpf_mobile_voice_session_closed")
        if (body == null) { s.state = "cancelled"; return usage(m) }
        if (!body.has("durationSeconds")) fail(400, "rest_missing_callback_param")
        var left = body.optInt("durationSeconds").coerceIn(0, s.max).coerceAtMost(available(m))
        s.state = "completed"
        fun take(have: Int): Int = minOf(have, left).also { left -= it }
        m.bonus -= take(m.bonus)
        if (m.bonus == 0) m.bonusRequestId = null
        if (m.plan == "trial") m.trial -= take(m.trial)
        if (m.plan == "essential" || m.plan == "plus") { m.used += take((m.allowance - m.used).coerceAtLeast(0)); m.topup -= take(m.topup) }
        return usage(m)
    }
}
