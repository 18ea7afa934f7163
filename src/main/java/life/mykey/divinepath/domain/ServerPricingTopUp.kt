/*
 * Holds a top-up's price as text and its minutes; it is not purchasable unless set to true.
 */
package life.mykey.divinepath.domain

data class ServerPricingTopUp(
    val price: String,
    val minutes: Int,
    val playProductId: String? = null,
    val purchasable: Boolean = false,
    val playPurchaseOptionId: String? = null,
)
