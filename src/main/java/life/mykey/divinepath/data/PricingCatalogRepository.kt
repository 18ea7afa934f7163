/*
 * Fetches the pricing catalog JSON over HTTP and turns it into a PricingCatalog. load opens a GET
 * connection, requires status 200, hands the body to parse and always disconnects. Any exception
 * along the way, from the network, the status check or parsing, yields
 * PricingCatalog.unavailable() instead. parse reads plans and the top-up only when offers_visible
 * is true and passes every field to PricingCatalog.fromServer.
 */
package life.mykey.divinepath.data

import java.net.HttpURLConnection
import java.net.URL
import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.ServerPricingPlan
import life.mykey.divinepath.domain.ServerPricingTopUp
import org.json.JSONObject

/**
 * Loads the server-owned Google Play price catalog, falling back to an unavailable catalog on any failure.
 */
class PricingCatalogRepository(
    private val catalogUrl: String = "https://catalog.example/wp-json/voice/v1/voice-catalog",
) {
    /**
     * Blocking call; on Android a call from the main thread throws, which runCatching also turns
     * into the unavailable catalog.
     */
    fun load(): PricingCatalog = runCatching {
        val connection = (URL(catalogUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 7_000
            readTimeout = 7_000
            // Local caching is off and the no-cache header is sent, so each load asks the server
            // again.
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // Any status other than 200, including 204 or 304, counts as a failure.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException("Catalog HTTP ${connection.responseCode}")
            }
            parse(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs even when reading or parsing throws, so the connection is released before
            // runCatching handles the error.
            connection.disconnect()
        }
    }.getOrElse { PricingCatalog.unavailable() }

    internal fun parse(payload: String): PricingCatalog {
        val json = JSONObject(payload)
        // Required fields use get* accessors, so a missing or mistyped field throws and fails the
        // whole catalog.
        val catalogVisible = json.getBoolean("offers_visible")
        val offers = buildList {
            // Hidden offers give a null plans object and an empty list; visible offers without a
            // plans key give an empty object and also an empty list.
            val plans = if (catalogVisible) json.optJSONObject("plans") ?: JSONObject() else null
            val keys = plans?.keys() ?: return@buildList
            while (keys.hasNext()) {
                val id = keys.next()
                // Each key is a plan id; a non-object entry or a missing annual_price or
                // monthly_minutes throws for the whole catalog.
                val plan = plans.getJSONObject(id)
                // Blank or absent Play ids become null, and purchasable defaults to false.
                add(
                    ServerPricingPlan(
                        id = id,
                        annualPrice = plan.getString("annual_price"),
                        monthlyMinutes = plan.getInt("monthly_minutes"),
                        playProductId = plan.optString("play_product_id").takeIf(String::isNotBlank),
                        purchasable = plan.optBoolean("purchasable", false),
                        playBasePlanId = plan.optString("play_base_plan_id").takeIf(String::isNotBlank),
                        playOfferId = plan.optString("play_offer_id").takeIf(String::isNotBlank),
                    ),
                )
            }
        }
        // The top-up stays null when offers are hidden or the topup key is absent.
        val topUpJson = if (catalogVisible) json.optJSONObject("topup") else null
        val topUp = topUpJson?.let {
            ServerPricingTopUp(
                price = it.getString("price"),
                minutes = it.getInt("minutes"),
                playProductId = it.optString("play_product_id").takeIf(String::isNotBlank),
                purchasable = it.optBoolean("purchasable", false),
                playPurchaseOptionId = it.optString("play_purchase_option_id").takeIf(String::isNotBlank),
            )
        }
        // currency falls back to USD when absent, while the other top-level fields are required.
        return PricingCatalog.fromServer(
            version = json.getString("version"),
            currency = json.optString("currency", "USD"),
            priceDiscovery = json.getBoolean("price_discovery"),
            publicSalesEnabled = json.getBoolean("public_sales_enabled"),
            offersVisible = catalogVisible,
            trialMinutes = json.getInt("trial_minutes"),
            sessionMaximumMinutes = json.getInt("session_max_minutes"),
            plans = offers,
            topUp = topUp,
        )
    }
}
