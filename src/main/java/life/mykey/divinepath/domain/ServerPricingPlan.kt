/*
 * Holds a plan's id, its annual price as text, its monthly minutes and optional store ids;
 * purchasable defaults to false.
 */
package life.mykey.divinepath.domain

data class ServerPricingPlan(
    val id: String,
    val annualPrice: String,
    val monthlyMinutes: Int,
    val playProductId: String? = null,
    val purchasable: Boolean = false,
    val playBasePlanId: String? = null,
    val playOfferId: String? = null,
)
