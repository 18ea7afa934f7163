// Stands in for the Play Store's side of Google Play Billing under Robolectric: the in-app billing service
// (AIDL com.android.vending.billing.IInAppBillingService) that BillingClient binds in com.android.vending, and the
// purchase screen its buy intent opens. It lists the products of the price catalogue stand-in. A purchase screen
// ends cancelled by the user unless a test has set `paid`; every sale is recorded in PlayPurchaseLedger.
package life.mykey.divinepath.stubs

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import com.android.billingclient.api.ProxyBillingActivity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object PlayBillingStandIn {
    class Sale(val purchaseToken: String, val productId: String, val type: String, val packageName: String,
               val accountId: String?, val profileId: String?) {
        private val time = System.currentTimeMillis()
        @Volatile var acknowledged = false; internal set
        @Volatile var consumed = false; internal set

        /**
         * Every sale reports purchaseState 0 and is never pending, whereas Play can hold a
         * purchase pending, for example with a delayed payment method.
         */
        fun json(): String = JSONObject().put("orderId", "GPA.$purchaseToken").put("packageName", packageName)
            .put("productId", productId).put("purchaseTime", time).put("purchaseState", 0)
            .put("purchaseToken", purchaseToken).put("quantity", 1).put("acknowledged", acknowledged)
            .put("autoRenewing", type == SUBS).putOpt("obfuscatedAccountId", accountId)
            .putOpt("obfuscatedProfileId", profileId).toString()
    }

    /** Only tests set this: the next purchase screens are paid instead of cancelled. */
    @Volatile var paid = false

    /** Everything sold so far, oldest first; acknowledged and consumed show what the app did with them. */
    val sales: List<Sale> get() = synchronized(this) { sold.toList() }

    private const val VENDING = "com.android.vending"
    private const val SUBS = "subs"
    private const val INAPP = "inapp"
    private val sold = mutableListOf<Sale>()
    private var pending: Sale? = null // what the open purchase screen would sell
    private lateinit var app: Application

    /** Call in each test (Robolectric resets its package manager and bindings between tests). */
    fun install(context: Context) {
        app = context.applicationContext as Application
        synchronized(this) { sold.clear(); pending = null }
        paid = false
        val bind = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING)
        val service = ComponentName(VENDING, "com.android.vending.billing.InAppBillingService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(bind.action))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(bind).setComponent(service), service, Service)
    }

    /** Only tests call this: records a sale made earlier, outside the app (e.g. on another device). */
    fun sell(productId: String, type: String, accountId: String? = null, profileId: String? = null): Sale =
        record(Sale(UUID.randomUUID().toString(), productId, type, app.packageName, accountId, profileId))

    private fun record(sale: Sale): Sale {
        synchronized(this) { sold += sale }
        PlayPurchaseLedger.record(sale.purchaseToken, sale.productId, sale.packageName)
        return sale
    }

    private fun owned(productId: String? = null, token: String? = null): List<Sale> = synchronized(this) {
        sold.filter { !it.consumed && (productId == null || it.productId == productId) && (token == null || it.purchaseToken == token) }
    }

    /** Play's listing of a product in the catalogue stand-in, or null when the store does not sell it as [type]. */
    private fun listing(productId: String, type: String): JSONObject? {
        val catalogue = PriceCatalogueStandIn.catalogue
        val currency = catalogue.optString("currency", "USD")
        val plans = catalogue.optJSONObject("plans") ?: JSONObject()
        val entry = when (type) {
            SUBS -> plans.keys().asSequence().map(plans::getJSONObject).firstOrNull { it.optString("play_product_id") == productId }
            INAPP -> catalogue.optJSONObject("topup")?.takeIf { it.optString("play_product_id") == productId }
                ?: JSONObject().put("price", "29.00").takeIf { productId == PriceCatalogueStandIn.REPORT_PRODUCT }
            else -> null
        } ?: return null
        val price = entry.optString("annual_price", entry.optString("price"))
        val micros = price.toBigDecimal().movePointRight(6).toLong()
        val phase = JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", currency)
            .put("formattedPrice", "$price $currency")
        val product = JSONObject().put("productId", productId).put("type", type).put("title", productId)
            .put("name", productId).put("description", productId)
        return if (type == SUBS) {
            val basePlan = entry.optString("play_base_plan_id").ifBlank { "base" }
            // Each subscription listing has a single offer billed yearly (P1Y), unlike Play, where
            // the period comes from the base plan set for the product.
            val offer = JSONObject().put("basePlanId", basePlan).put("offerIdToken", "$productId:$basePlan")
                .put("pricingPhases", JSONArray().put(phase.put("billingPeriod", "P1Y").put("recurrenceMode", 1)))
            entry.optString("play_offer_id").takeIf { it.isNotBlank() }?.let { offer.put("offerId", it) }
            product.put("subscriptionOfferDetails", JSONArray().put(offer))
        } else {
            val option = entry.optString("play_purchase_option_id").ifBlank { "buy" }
            product.put("oneTimePurchaseOfferDetailsList", JSONArray().put(phase.put("purchaseOptionId", option)
                .put("offerIdToken", "$productId:$option")))
        }
    }

    private fun offerTokens(listing: JSONObject): List<String> =
        (listing.optJSONArray("subscriptionOfferDetails") ?: listing.getJSONArray("oneTimePurchaseOfferDetailsList"))
            .let { offers -> (0 until offers.length()).map { offers.getJSONObject(it).getString("offerIdToken") } }

    private fun details(type: String, productIds: List<String>) = answer(0).apply {
        putStringArrayList("DETAILS_LIST", ArrayList(productIds.mapNotNull { listing(it, type)?.toString() }))
    }

    private fun buyIntent(packageName: String, productId: String, type: String, extras: Bundle): Bundle {
        val listing = listing(productId, type) ?: return answer(4) // ITEM_UNAVAILABLE
        val tokens = extras.getStringArrayList("SKU_OFFER_ID_TOKEN_LIST").orEmpty().filter { it.isNotEmpty() }
        if (!offerTokens(listing).containsAll(tokens)) return answer(5) // DEVELOPER_ERROR
        if (owned(productId).isNotEmpty()) return answer(7) // ITEM_ALREADY_OWNED
        synchronized(this) {
            pending = Sale(UUID.randomUUID().toString(), productId, type, packageName,
                extras.getString("accountId"), extras.getString("obfuscatedProfileId"))
        }
        // BillingClient starts its ProxyBillingActivity right after this call returns, on the main thread.
        Handler(Looper.getMainLooper()).post(::answerPurchaseScreen)
        val screen = Intent("com.android.vending.billing.PURCHASE").setPackage(VENDING)
        return answer(0).apply {
            putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** The user's answer on the purchase screen, returned to BillingClient's ProxyBillingActivity. */
    @Suppress("DEPRECATION")
    private fun answerPurchaseScreen() {
        val started = shadowOf(app).peekNextStartedActivity()
        if (started?.component?.className != ProxyBillingActivity::class.java.name) return
        shadowOf(app).nextStartedActivity
        val proxy = Robolectric.buildActivity(ProxyBillingActivity::class.java, started).create().get()
        val request = shadowOf(proxy).lastIntentSenderRequest ?: return
        val sale = synchronized(this) { pending.also { pending = null } } ?: return
        val result = Intent()
        val code = if (paid) {
            record(sale)
            // The signature is empty, whereas Play returns a signature of the purchase data made
            // with the app's licence key.
            result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", sale.json()).putExtra("INAPP_DATA_SIGNATURE", "")
            Activity.RESULT_OK
        } else {
            result.putExtra("RESPONSE_CODE", 1).putExtra("DEBUG_MESSAGE", "The user closed the purchase screen.")
            Activity.RESULT_CANCELED
        }
        shadowOf(proxy).callOnActivityResult(request.requestCode, code, result)
    }

    private fun purchases(type: String) = answer(0).apply {
        val mine = owned().filter { it.type == type }
        putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(mine.map { it.productId }))
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(mine.map { it.json() }))
        putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(mine.map { "" }))
    }

    private fun acknowledge(token: String): Bundle {
        val sale = owned(token = token).firstOrNull() ?: return answer(8) // ITEM_NOT_OWNED
        // Unacknowledged sales stay owned here, whereas Play refunds a purchase that is not
        // acknowledged within three days.
        sale.acknowledged = true
        return answer(0)
    }

    private fun consume(token: String): Bundle {
        val sale = owned(token = token).firstOrNull() ?: return answer(8)
        if (sale.type != INAPP) return answer(5)
        sale.consumed = true
        return answer(0)
    }

    private fun answer(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    /** IInAppBillingService, by transaction code: 1 isBillingSupported, 901 getSkuDetailsExtraParams,
     *  8 getBuyIntentExtraParams, 11 getPurchasesExtraParams, 902 acknowledgePurchase, 12 consumePurchaseExtraParams. */
    private object Service : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code !in listOf(1, 8, 11, 12, 901, 902) || reply == null) return super.onTransact(code, data, reply, flags)
            data.enforceInterface("com.android.vending.billing.IInAppBillingService")
            val apiVersion = data.readInt()
            val packageName = data.readString()!!
            val first = data.readString()!!
            reply.writeNoException()
            if (code == 1) {
                reply.writeInt(if (apiVersion >= 3 && first in listOf(SUBS, INAPP)) 0 else 3)
                return true
            }
            val answer = when (code) {
                901 -> details(first, bundle(data)?.getStringArrayList("ITEM_ID_LIST").orEmpty())
                8 -> { val type = data.readString()!!; data.readString(); buyIntent(packageName, first, type, bundle(data) ?: Bundle()) }
                11 -> purchases(first)
                902 -> acknowledge(first)
                else -> consume(first)
            }
            reply.writeInt(1)
            answer.writeToParcel(reply, 0)
            return true
        }

        private fun bundle(data: Parcel): Bundle? = if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) else null
    }
}
