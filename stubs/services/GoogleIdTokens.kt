// Stands in for Google's ID tokens: JWT-shaped tokens signed HMAC-SHA256 with a key local to the stand-ins
// (not RS256 with Google's keys). The Google sign-in stand-in issues them, the mobile API stand-in verifies them.
package life.mykey.divinepath.stubs

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object GoogleIdTokens {
    const val ISSUER = "https://accounts.google.com"
    const val AUDIENCE = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com" // the app's GOOGLE_WEB_CLIENT_ID
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** A token valid for one hour; `sub` is derived from the e-mail, so the same person always gets the same id. */
    fun issue(email: String, name: String, nonce: String): String {
        val now = Instant.now().epochSecond
        val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.trim().lowercase().toByteArray())).toString().take(21)
        val claims = JSONObject().put("iss", ISSUER).put("aud", AUDIENCE).put("sub", sub).put("email", email.trim())
            .put("email_verified", true).put("name", name).put("nonce", nonce).put("iat", now).put("exp", now + 3600)
        val body = part(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." + part(claims)
        return body + "." + b64.encodeToString(sign(body))
    }

    /** The claims when the signature, issuer, audience and expiry hold; null otherwise. */
    fun verify(idToken: String): JSONObject? = runCatching {
        val parts = idToken.split('.')
        if (parts.size != 3) return null
        val signature = Base64.getUrlDecoder().decode(parts[2])
        if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        claims.takeIf {
            it.optString("iss") == ISSUER && it.optString("aud") == AUDIENCE &&
                it.optLong("exp") > Instant.now().epochSecond
        }
    }.getOrNull()

    private fun part(json: JSONObject) = b64.encodeToString(json.toString().toByteArray())
    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
}
