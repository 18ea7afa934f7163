package life.mykey.divinepath.billing

import life.mykey.divinepath.domain.PricingCatalog
import life.mykey.divinepath.domain.PricingOffer

/**
 * Maps server catalog offers to Play product kinds and post-verification purchase actions.
 */
object PlayBillingPolicy {
    /**
     * Offers the Play billing sheet may launch: the catalog offers and the top-up that are marked
     * purchasable and carry a Play product id, and only while the catalog has purchases enabled.
     */
    fun launchableOffers(catalog: PricingCatalog): List<PricingOffer> {
        if (!catalog.purchaseEnabled) return emptyList()
        // A null top-up is dropped, and offers without a Play product id are never launched.
        return (catalog.offers + listOfNotNull(catalog.topUp)).filter { offer ->
            offer.purchasable && !offer.playProductId.isNullOrBlank()
        }
    }

    /**
     * Any id not listed here is treated as a subscription, so new one-time products must be added.
     */
    fun productKind(offerId: String): PlayProductKind = when (offerId) {
        "voice_topup",
        "full_report",
        -> PlayProductKind.ONE_TIME
        else -> PlayProductKind.SUBSCRIPTION
    }

    /**
     * Consuming lets the top-up be bought again; every other product is acknowledged once.
     */
    fun verifiedAction(offerId: String): VerifiedPurchaseAction = when (offerId) {
        "voice_topup" -> VerifiedPurchaseAction.CONSUME
        else -> VerifiedPurchaseAction.ACKNOWLEDGE
    }

    /** True when an existing purchase can be upgraded from the essential to a distinct, purchasable plus product. */
    fun canUseProratedUpgrade(
        catalog: PricingCatalog,
        oldPurchaseToken: String?,
    ): Boolean {
        val essential = catalog.offers.firstOrNull { it.offerId == "voice_essential" }
        val plus = catalog.offers.firstOrNull { it.offerId == "voice_plus" }
        // If either offer is missing, its null product id counts as blank and the result is false.
        // The same product id on both sides is not an upgrade.
        return catalog.purchaseEnabled &&
            !oldPurchaseToken.isNullOrBlank() &&
            !essential?.playProductId.isNullOrBlank() &&
            !plus?.playProductId.isNullOrBlank() &&
            essential?.playProductId != plus?.playProductId &&
            plus?.purchasable == true
    }
}
