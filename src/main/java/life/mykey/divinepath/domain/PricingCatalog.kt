/*
 * Holds the pricing state the app shows. It is either a placeholder with no offers or a catalog
 * built from server plan data that has been checked and formatted. fromServer checks minute limits
 * and prices, throwing IllegalArgumentException on bad input, and maps each plan and the optional
 * top-up to a PricingOffer with formatted price strings. It also derives the mode and finality
 * from the discovery flag. purchaseEnabled then combines the catalog flags with each offer's own
 * purchasable flag.
 */
package life.mykey.divinepath.domain

import java.math.BigDecimal
import java.math.RoundingMode

data class PricingCatalog(
    val catalogVersion: String,
    val mode: PricingMode,
    val isFinal: Boolean,
    val publicSalesEnabled: Boolean,
    val offersVisible: Boolean,
    val trialMinutes: Int,
    val sessionMaximumMinutes: Int,
    val offers: List<PricingOffer>,
    val topUp: PricingOffer? = null
) {
    /**
     * True only when the catalog is live and final, sales and offers are switched on, and at least
     * one plan or the top-up can be bought. Placeholders never qualify because their mode is
     * UNAVAILABLE.
     */
    val purchaseEnabled: Boolean
        get() = mode == PricingMode.LIVE && isFinal && publicSalesEnabled && offersVisible &&
            (offers.any { it.purchasable } || topUp?.purchasable == true)

    companion object {
        fun loading() = unavailable("loading")

        // Placeholder with no offers, zero minutes and every flag off; the version string is only
        // a label, such as "loading".
        fun unavailable(version: String = "unavailable") = PricingCatalog(
            catalogVersion = version,
            mode = PricingMode.UNAVAILABLE,
            isFinal = false,
            publicSalesEnabled = false,
            offersVisible = false,
            trialMinutes = 0,
            sessionMaximumMinutes = 0,
            offers = emptyList()
        )

        fun fromServer(
            version: String,
            currency: String,
            priceDiscovery: Boolean,
            publicSalesEnabled: Boolean,
            offersVisible: Boolean,
            trialMinutes: Int,
            sessionMaximumMinutes: Int,
            plans: List<ServerPricingPlan>,
            topUp: ServerPricingTopUp?
        ): PricingCatalog {
            // Both limits must lie in 1..60, so zero, negative or larger values throw before any
            // offer is built.
            require(trialMinutes in 1..60) { "Invalid trial minutes" }
            require(sessionMaximumMinutes in 1..60) { "Invalid session maximum" }
            // A blank or whitespace-only currency falls back to "USD", and other values lose
            // surrounding spaces.
            val displayCurrency = currency.trim().ifBlank { "USD" }
            // Server data yields only DISCOVERY or LIVE, never UNAVAILABLE.
            val mode = when {
                priceDiscovery -> PricingMode.DISCOVERY
                else -> PricingMode.LIVE
            }
            // When offers are hidden, every plan is discarded, so none of them is validated
            // either.
            val sourcePlans = if (offersVisible) plans else emptyList()
            val offers = sourcePlans.map {
                require(it.monthlyMinutes in 1..10_000) { "Invalid monthly allowance" }
                // For example, "59.9" gives "59.90 USD/an", and 59.9 / 12 = 4.9916… rounds half-up
                // to "4.99 USD/mois".
                val annualPrice = parseNonNegativePrice(it.annualPrice)
                // A plan is purchasable only outside discovery, with sales on, the server flag set
                // and a non-blank Play product id. The name capitalises the id's first letter, and
                // only the "plus" plan is featured.
                PricingOffer(
                    offerId = "voice_${it.id}",
                    name = it.id.replaceFirstChar { letter -> letter.uppercase() },
                    displayPrice = "${annualPrice.setScale(2, RoundingMode.HALF_UP).toPlainString()} $displayCurrency/an",
                    monthlyEquivalent = "${annualPrice.divide(BigDecimal(12), 2, RoundingMode.HALF_UP).toPlainString()} $displayCurrency/mois",
                    allowanceLabel = "${it.monthlyMinutes} minutes de voix par mois",
                    playProductId = it.playProductId,
                    purchasable = !priceDiscovery && publicSalesEnabled && it.purchasable && !it.playProductId.isNullOrBlank(),
                    featured = it.id == "plus",
                    playBasePlanId = it.playBasePlanId,
                    playOfferId = it.playOfferId
                )
            }
            // The top-up is kept only when offers are visible, and it follows the same purchasable
            // rule as the plans.
            val mappedTopUp = if (offersVisible) topUp?.let {
                require(it.minutes in 1..10_000) { "Invalid top-up allowance" }
                PricingOffer(
                    offerId = "voice_topup",
                    name = "Recharge ponctuelle",
                    displayPrice = "${parseNonNegativePrice(it.price).setScale(2, RoundingMode.HALF_UP).toPlainString()} $displayCurrency",
                    monthlyEquivalent = "paiement unique",
                    allowanceLabel = "${it.minutes} minutes supplémentaires",
                    playProductId = it.playProductId,
                    purchasable = !priceDiscovery && publicSalesEnabled && it.purchasable && !it.playProductId.isNullOrBlank(),
                    playPurchaseOptionId = it.playPurchaseOptionId,
                )
            } else {
                null
            }
            // isFinal is the inverse of priceDiscovery.
            return PricingCatalog(version, mode, !priceDiscovery, publicSalesEnabled, offersVisible, trialMinutes, sessionMaximumMinutes, offers, mappedTopUp)
        }

        // Unparseable or negative strings throw IllegalArgumentException; zero is accepted.
        private fun parseNonNegativePrice(value: String): BigDecimal =
            value.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO }
                ?: throw IllegalArgumentException("Invalid price")
    }
}
