/*
 * One displayable offer with preformatted price and allowance text and purchase flags. Plans carry
 * base plan and offer ids, and the top-up carries a purchase option id.
 */
package life.mykey.divinepath.domain

data class PricingOffer(
    val offerId: String,
    val name: String,
    val displayPrice: String,
    val monthlyEquivalent: String,
    val allowanceLabel: String,
    val playProductId: String? = null,
    val purchasable: Boolean = false,
    val featured: Boolean = false,
    val playBasePlanId: String? = null,
    val playOfferId: String? = null,
    val playPurchaseOptionId: String? = null
)
