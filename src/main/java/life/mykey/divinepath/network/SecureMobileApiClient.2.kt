package life.mykey.divinepath.network

import java.net.URI
import java.net.URISyntaxException

import org.json.JSONException
import org.json.JSONObject

@Throws(URISyntaxException::class)
fun stripeTestCheckoutUrl(value: String): String {
    val uri = URI(value)
    // Only https checkout.stripe.com with a /c/pay/ or /g/pay/ cs_test_ path passes, so live
    // sessions throw.
    require(uri.scheme == "https" && uri.rawAuthority == "checkout.stripe.com" && uri.rawPath.matches(Regex("/[cg]/pay/cs_test_[A-Za-z0-9]+"))) { "Invalid test checkout URL" }
    return uri.toASCIIString()
}

@Throws(URISyntaxException::class, JSONException::class)
fun pilotCheckoutDestination(kind: String, response: JSONObject): String {
    if (kind in setOf("voice", "voice_plus")) {
        require(response.optString("flow") == "subscription_update_confirm") { "Unexpected voice checkout flow" }
        val value = response.getString("confirmation_url")
        // Length capped before parsing; parse errors rethrow as IllegalArgumentException like
        // other rejections.
        if (value.length > 4096) throw IllegalArgumentException("Invalid test subscription confirmation URL")
        val uri = try {
            URI(value)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("Invalid test subscription confirmation URL")
        }
        // Accepted: a test_ session path without query, or the flow path with a secret query, only
        // when livemode is exactly false.
        val inactive = uri.rawPath?.matches(Regex("/p/session/test_[A-Za-z0-9_-]+")) == true && uri.rawQuery == null
        val active = uri.rawPath == "/p/session/flow" &&
            response.opt("livemode") == false &&
            uri.rawQuery?.matches(Regex("secret=(?:[A-Za-z0-9._~+-]|%[A-Fa-f0-9]{2})+")) == true
        if (uri.scheme == "https" && uri.rawAuthority == "billing.stripe.com" &&
            uri.rawFragment == null && (inactive || active)
        ) return uri.toASCIIString()
        throw IllegalArgumentException("Invalid test subscription confirmation URL")
    }
    return stripeTestCheckoutUrl(response.getString("checkout_url"))
}
