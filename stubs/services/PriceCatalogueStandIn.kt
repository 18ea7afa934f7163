// Stands in for the price catalogue (GET https://catalog.example/wp-json/voice/v1/voice-catalog): a LIVE
// catalogue with the essential and plus voice plans and a top-up, purchasable through Play product ids.
// Tests may edit `catalogue` (reset() restores it); the mobile API stand-in reads minutes and ids from it.
package life.mykey.divinepath.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object PriceCatalogueStandIn {
    const val PATH = "/wp-json/voice/v1/voice-catalog"
    const val REPORT_PRODUCT = "full_report_pilot" // the Play in-app product of the report pilot (billing/products)
    var catalogue: JSONObject = initial()

    private fun initial() = JSONObject()
        .put("version", "stand-in-2026-01").put("currency", "USD")
        .put("offers_visible", true).put("price_discovery", false).put("public_sales_enabled", true)
        .put("trial_minutes", 10).put("session_max_minutes", 15)
        .put("plans", JSONObject()
            .put("essential", plan("59.00", 60, "voice_essential_annual"))
            .put("plus", plan("119.00", 180, "voice_plus_annual")))
        .put("topup", JSONObject().put("price", "9.99").put("minutes", 60)
            .put("play_product_id", "voice_topup_60").put("purchasable", true))

    private fun plan(price: String, minutes: Int, product: String) = JSONObject().put("annual_price", price)
        .put("monthly_minutes", minutes).put("play_product_id", product).put("purchasable", true).put("play_base_plan_id", "annual")

    @Synchronized
    fun reset() { catalogue = initial() }

    @Synchronized
    fun answer(request: RecordedRequest): MockResponse =
        if (request.method == "GET" && request.requestUrl?.encodedPath == PATH) StandInServer.json(200, catalogue.toString())
        else StandInServer.json(404, """{"code":"rest_no_route","message":"No route was found matching the URL and request method."}""")

    val version: String get() = catalogue.getString("version")
    val trialSeconds: Int get() = catalogue.getInt("trial_minutes") * 60
    val sessionMaximumSeconds: Int get() = catalogue.getInt("session_max_minutes") * 60

    /** The catalogue entry behind an app offer id (voice_essential, voice_plus, voice_topup), or null. */
    private fun entry(offerId: String): JSONObject? = when (offerId) {
        "voice_topup" -> catalogue.optJSONObject("topup")
        else -> catalogue.optJSONObject("plans")?.optJSONObject(offerId.removePrefix("voice_"))?.takeIf { offerId.startsWith("voice_") }
    }

    fun productId(offerId: String): String? =
        if (offerId == "full_report") REPORT_PRODUCT else entry(offerId)?.optString("play_product_id")?.takeIf { it.isNotBlank() }

    fun seconds(offerId: String): Int =
        entry(offerId)?.let { it.optInt(if (offerId == "voice_topup") "minutes" else "monthly_minutes") * 60 } ?: 0
}
