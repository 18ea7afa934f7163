/*
 * Pairs a product string with a status string; neither may be null.
 */
package life.mykey.divinepath.network

data class MobileEntitlement(
    val product: String,
    val status: String
)
