/*
 * Wraps the Play Billing client for a pricing catalog plus an optional report pilot offer. It
 * connects, loads product details for purchasable offers, launches purchase flows, restores owned
 * purchases, and hands each purchased item to the listener for server verification. It
 * acknowledges or consumes a purchase only after the caller reports that verification. Two maps
 * hold shared state: productDetails is filled after a successful connection, and
 * pendingVerification is filled by handlePurchases and drained by completeServerVerification. A
 * purchase can only launch once connect has loaded details, and verification only acts on tokens
 * that were observed earlier.
 */
package life.mykey.divinepath.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.PricingOffer
import life.mykey.divinepath.network.ReportPlayPilot

class PlayBillingGateway(
    context: Context,
    private val catalog: PricingCatalog,
    accountStableId: String,
    private val listener: Listener,
    private val reportPilot: ReportPlayPilot? = null
) : PurchasesUpdatedListener {
    /**
     * Messages are short code strings, some with the Play response code appended, such as
     * "launch_" followed by the code.
     */
    interface Listener {
        fun onAvailabilityChanged(ready: Boolean)
        fun onBillingMessage(message: String)
        fun onPurchaseObserved(purchase: ObservedPurchase)
        fun onPurchaseFinalized(purchaseToken: String)
    }

    /**
     * requestId is set only for full_report purchases and is null for catalog offers.
     */
    data class ObservedPurchase(
        val catalogVersion: String,
        val offerId: String,
        val productId: String,
        val purchaseToken: String,
        val packageName: String,
        val requestId: String? = null
    )

    /**
     * Keeps the matched offer next to the Play purchase so completeServerVerification can choose
     * acknowledge or consume from its offerId.
     */
    private data class PendingPurchase(
        val purchase: Purchase,
        val offer: PricingOffer
    )

    private val appContext = context.applicationContext
    /**
     * Sent with every launched flow, and compared against a full_report purchase's account
     * identifiers when it comes back.
     */
    private val obfuscatedAccountId = sha256Hex(accountStableId)
    /**
     * Null without a pilot; otherwise a hash of a fixed prefix plus the pilot requestId, which
     * binds a report purchase to that one request.
     */
    private val reportProfileId = reportPilot?.let { sha256Hex("mdpf-report:${it.requestId}") }
    /**
     * Keyed by Play product id and cleared at the start of each queryProductDetails, so stale
     * details do not survive a reload.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()
    /**
     * Keyed by purchase token. An entry is removed only once acknowledgement or consumption
     * succeeds, or the purchase was already acknowledged; failures leave it in place for another
     * attempt.
     */
    private val pendingVerification = mutableMapOf<String, PendingPurchase>()
    /**
     * Prevents overlapping startConnection calls; both connection callbacks and close reset it.
     */
    private var connecting = false
    /**
     * Policy-approved catalog offers, plus one synthetic full_report offer built from the pilot's
     * productId and restoreOnly flag when a pilot is present.
     */
    private val availableOffers = PlayBillingPolicy.launchableOffers(catalog) + listOfNotNull(
        reportPilot?.let {
            PricingOffer(
                "full_report",
                "",
                "",
                "",
                "",
                it.productId,
                !it.restoreOnly
            )
        }
    )

    /**
     * This class is the purchases listener. Pending one-time purchases are enabled, so PENDING
     * states reach handlePurchases.
     */
    private val client = BillingClient.newBuilder(appContext)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Only checks that some offer is marked purchasable, not that the client or product details
     * are ready.
     */
    val canLaunchPurchase: Boolean get() = availableOffers.any { it.purchasable }

    /**
     * Loads details directly when already connected; otherwise it starts one connection, and the
     * setup callback either loads details or reports unavailability.
     */
    fun connect() {
        if (availableOffers.isEmpty()) {
            listener.onAvailabilityChanged(false)
            return
        }
        if (client.isReady) { queryProductDetails(); return }
        if (connecting) return
        connecting = true
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                connecting = false
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails()
                } else {
                    listener.onAvailabilityChanged(false)
                    listener.onBillingMessage("billing_setup_${result.responseCode}")
                }
            }

            // Clearing connecting lets the next connect call start a fresh connection.
            override fun onBillingServiceDisconnected() {
                connecting = false
                listener.onAvailabilityChanged(false)
            }
        })
    }

    /**
     * Unknown, non-purchasable or blank-product offers are refused. If details are missing, it
     * starts a connect and the caller has to retry once availability turns true.
     */
    fun launchPurchase(activity: Activity, offerId: String) {
        val offer = availableOffers.firstOrNull { it.offerId == offerId }
        val productId = offer?.playProductId
        if (offer == null || !offer.purchasable || productId.isNullOrBlank()) {
            listener.onBillingMessage("purchase_not_enabled")
            return
        }
        val details = productDetails[productId]
        if (!client.isReady || details == null) {
            listener.onBillingMessage("product_not_ready")
            connect()
            return
        }

        // Finds a PURCHASED subscription whose products include voice_essential's product id. If
        // that id is null, nothing matches and the policy receives a null old token.
        if (offer.offerId == "voice_plus") {
            queryOwnedSubscriptions { subscriptions ->
                val essentialId = catalog.offers
                    .firstOrNull { it.offerId == "voice_essential" }?.playProductId
                val activeEssential = subscriptions.firstOrNull {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        it.products.contains(essentialId)
                }
                if (PlayBillingPolicy.canUseProratedUpgrade(
                        catalog = catalog,
                        oldPurchaseToken = activeEssential?.purchaseToken
                    )
                ) {
                    launchResolved(activity, offer, details)
                } else {
                    listener.onBillingMessage("prorated_upgrade_not_ready")
                }
            }
            return
        }

        launchResolved(activity, offer, details)
    }

    /**
     * Runs two independent async queries whose callbacks can arrive in either order. Each
     * successful batch goes through handlePurchases on its own.
     */
    fun restorePurchases() {
        if (!client.isReady) {
            listener.onBillingMessage("billing_not_ready")
            connect()
            return
        }
        queryPurchases(BillingClient.ProductType.SUBS) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchases)
            } else {
                listener.onBillingMessage("restore_subscriptions_${result.responseCode}")
            }
        }
        queryPurchases(BillingClient.ProductType.INAPP) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                handlePurchases(purchases)
            } else {
                listener.onBillingMessage("restore_topups_${result.responseCode}")
            }
        }
    }

    /**
     * Tokens that were never observed are ignored. A failed verification keeps the entry, so a
     * later call with verified true can still finalize it.
     */
    fun completeServerVerification(purchaseToken: String, verified: Boolean) {
        val pending = pendingVerification[purchaseToken] ?: return
        if (!verified) {
            listener.onBillingMessage("server_verification_failed")
            return
        }
        when (PlayBillingPolicy.verifiedAction(pending.offer.offerId)) {
            VerifiedPurchaseAction.ACKNOWLEDGE -> {
                // An already acknowledged purchase, for example one found by a restore, is
                // finalized without another Play call.
                if (pending.purchase.isAcknowledged) {
                    pendingVerification.remove(purchaseToken)
                    listener.onPurchaseFinalized(purchaseToken)
                } else {
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken).build()
                    client.acknowledgePurchase(params) { result ->
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                            pendingVerification.remove(purchaseToken)
                            listener.onPurchaseFinalized(purchaseToken)
                        } else {
                            listener.onBillingMessage("acknowledge_${result.responseCode}")
                        }
                    }
                }
            }
            // Finalization waits for Play to confirm the consume; on failure the entry stays
            // pending.
            VerifiedPurchaseAction.CONSUME -> {
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                client.consumeAsync(params) { result, _ ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        pendingVerification.remove(purchaseToken)
                        listener.onPurchaseFinalized(purchaseToken)
                    } else {
                        listener.onBillingMessage("consume_${result.responseCode}")
                    }
                }
            }
        }
    }

    /**
     * A null purchase list is treated as empty. The outcome of a launched flow arrives here, not
     * from launchBillingFlow.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> handlePurchases(purchases.orEmpty())
            BillingClient.BillingResponseCode.USER_CANCELED ->
                listener.onBillingMessage("purchase_canceled")
            else -> listener.onBillingMessage("purchase_${result.responseCode}")
        }
    }

    /**
     * Ends the connection only when one exists or is being set up.
     */
    fun close() {
        if (client.isReady || connecting) {
            client.endConnection()
        }
        connecting = false
    }

    /**
     * For a restore-only pilot, it queries owned one-time purchases right away, because the report
     * offer is not purchasable and so is never part of the detail queries below.
     */
    private fun queryProductDetails() {
        productDetails.clear()
        reportPilot?.takeIf { it.restoreOnly }?.let {
            queryPurchases(BillingClient.ProductType.INAPP) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchases(purchases)
                } else {
                    listener.onBillingMessage("restore_report_unavailable")
                }
            }
        }
        // Splits purchasable offers by product kind, and only non-empty groups become queries.
        val launchable = availableOffers.filter { it.purchasable }
        val subscriptions = launchable.filter {
            PlayBillingPolicy.productKind(it.offerId) == PlayProductKind.SUBSCRIPTION
        }
        val oneTime = launchable.filter {
            PlayBillingPolicy.productKind(it.offerId) == PlayProductKind.ONE_TIME
        }
        val queries = listOf(
            subscriptions to BillingClient.ProductType.SUBS,
            oneTime to BillingClient.ProductType.INAPP
        ).filter { it.first.isNotEmpty() }
        if (queries.isEmpty()) {
            listener.onAvailabilityChanged(false)
            return
        }

        // Counts outstanding callbacks: with both kinds present it starts at 2, and whichever
        // callback arrives last decides readiness. A single failure clears allQueriesSucceeded.
        var remaining = queries.size
        var allQueriesSucceeded = true
        fun query(offers: List<PricingOffer>, type: String) {
            if (offers.isEmpty()) return
            val products = offers.map { offer ->
                val productId = requireNotNull(offer.playProductId)
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId).setProductType(type).build()
            }
            client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build()
            ) { result, response ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    response.productDetailsList.forEach { productDetails[it.productId] = it }
                } else {
                    allQueriesSucceeded = false
                }
                remaining -= 1
                if (remaining == 0) {
                    // Readiness needs every query to succeed and details for every launchable
                    // product. For example, if Play returns details for 2 of 3 ids, the result is
                    // not ready and the catalog is reported incomplete.
                    val ready = allQueriesSucceeded && launchable.all { offer ->
                        offer.playProductId?.let(productDetails::containsKey) == true
                    }
                    listener.onAvailabilityChanged(ready)
                    if (ready) {
                        // Each successful catalog load also restores purchases, so owned items
                        // surface again after every reconnect.
                        restorePurchases()
                    } else {
                        listener.onBillingMessage("product_catalog_incomplete")
                    }
                }
            }
        }
        queries.forEach { (offers, type) -> query(offers, type) }
    }

    private fun launchResolved(
        activity: Activity,
        offer: PricingOffer,
        details: ProductDetails
    ) {
        val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
        when (PlayBillingPolicy.productKind(offer.offerId)) {
            PlayProductKind.SUBSCRIPTION -> {
                // A null base plan or offer id on the catalog offer matches any value. Exactly one
                // match is required; zero or several matches report ambiguity.
                val selected = details.subscriptionOfferDetails
                    .orEmpty()
                    .filter { offerDetails ->
                        (offer.playBasePlanId == null || offerDetails.basePlanId == offer.playBasePlanId) &&
                            (offer.playOfferId == null || offerDetails.offerId == offer.playOfferId)
                    }
                    .singleOrNull()
                if (selected == null) {
                    listener.onBillingMessage("subscription_offer_ambiguous")
                    return
                }
                detailsParams.setOfferToken(selected.offerToken)
                // Replaces the voice_essential product with a prorated charge, and throws if the
                // catalog has no product id for voice_essential.
                if (offer.offerId == "voice_plus") {
                    val oldProductId = requireNotNull(
                        catalog.offers.firstOrNull { it.offerId == "voice_essential" }?.playProductId
                    )
                    detailsParams.setSubscriptionProductReplacementParams(
                        BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams
                            .newBuilder()
                            .setOldProductId(oldProductId)
                            // prorated upgrade from the essential plan
                            .setReplacementMode(
                                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.ReplacementMode.CHARGE_PRORATED_PRICE
                            )
                            .build()
                    )
                }
            }
            PlayProductKind.ONE_TIME -> {
                // Same single-match rule as subscriptions, keyed on purchase option id; the offer
                // token is set only when it is non-blank.
                val selected = details.oneTimePurchaseOfferDetailsList
                    .orEmpty()
                    .filter { oneTimeOffer ->
                        offer.playPurchaseOptionId == null ||
                            oneTimeOffer.purchaseOptionId == offer.playPurchaseOptionId
                    }
                    .singleOrNull()
                if (selected == null) {
                    listener.onBillingMessage("one_time_offer_ambiguous")
                    return
                }
                selected.offerToken?.takeIf { it.isNotBlank() }?.let {
                    detailsParams.setOfferToken(it)
                }
            }
        }

        val flow = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(obfuscatedAccountId)
            .setProductDetailsParamsList(listOf(detailsParams.build()))
        // A report purchase needs the hashed profile id so handlePurchases can match it later;
        // without a pilot the launch is refused.
        if (offer.offerId == "full_report") {
            val profileId = reportProfileId
            if (profileId == null) {
                listener.onBillingMessage("purchase_not_enabled")
                return
            }
            flow.setObfuscatedProfileId(profileId)
        }
        // A non-OK result only means the flow did not start.
        val result = client.launchBillingFlow(activity, flow.build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            listener.onBillingMessage("launch_${result.responseCode}")
        }
    }

    /**
     * On a failed query it reports the code and still calls back with an empty list, so a
     * voice_plus upgrade then sees no active essential plan.
     */
    private fun queryOwnedSubscriptions(onResult: (List<Purchase>) -> Unit) {
        queryPurchases(BillingClient.ProductType.SUBS) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onResult(purchases)
            } else {
                listener.onBillingMessage("query_subscription_${result.responseCode}")
                onResult(emptyList())
            }
        }
    }

    private fun queryPurchases(
        type: String,
        callback: (BillingResult, List<Purchase>) -> Unit
    ) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        client.queryPurchasesAsync(params) { result, purchases -> callback(result, purchases) }
    }

    /**
     * PENDING purchases only produce a message and store nothing; states other than PENDING and
     * PURCHASED are ignored. A purchased item is matched to the first offer whose product id it
     * contains.
     */
    internal fun handlePurchases(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PENDING ->
                    listener.onBillingMessage("purchase_pending")
                Purchase.PurchaseState.PURCHASED -> {
                    val offer = availableOffers.firstOrNull {
                        it.playProductId != null && purchase.products.contains(it.playProductId)
                    }
                    if (offer == null) {
                        listener.onBillingMessage("unknown_product")
                        return@forEach
                    }
                    // A report purchase must carry both this account's hash and this request's
                    // profile hash; any other report purchase is rejected.
                    if (offer.offerId == "full_report") {
                        val identifiers = purchase.accountIdentifiers
                        if (identifiers?.obfuscatedAccountId != obfuscatedAccountId) {
                            listener.onBillingMessage("account_mismatch")
                            return@forEach
                        }
                        if (reportProfileId == null ||
                            identifiers?.obfuscatedProfileId != reportProfileId
                        ) {
                            listener.onBillingMessage("report_mismatch")
                            return@forEach
                        }
                    }
                    // Under a restore-only pilot, an already acknowledged report needs no further
                    // verification and is skipped.
                    if (reportPilot?.restoreOnly == true &&
                        offer.offerId == "full_report" &&
                        purchase.isAcknowledged
                    ) {
                        return@forEach
                    }
                    // A repeated token overwrites the earlier entry, so a restore and a live
                    // update leave only one pending record.
                    pendingVerification[purchase.purchaseToken] = PendingPurchase(purchase, offer)
                    listener.onPurchaseObserved(
                        ObservedPurchase(
                            catalogVersion = if (offer.offerId == "full_report") {
                                // requireNotNull cannot fail here, since a full_report offer
                                // exists only when a pilot was supplied.
                                requireNotNull(reportPilot).catalogVersion
                            } else {
                                catalog.catalogVersion
                            },
                            offerId = offer.offerId,
                            productId = requireNotNull(offer.playProductId),
                            purchaseToken = purchase.purchaseToken,
                            packageName = appContext.packageName,
                            requestId = if (offer.offerId == "full_report") {
                                reportPilot?.requestId
                            } else null
                        )
                    )
                }
            }
        }
    }
}

/**
 * Lowercase hex SHA-256 of the UTF-8 bytes: 64 characters, within Play's obfuscated id limit.
 */
internal fun sha256Hex(value: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
