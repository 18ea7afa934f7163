// Stands in for Google Play's server-side record of purchases: the Play Billing stand-in records each purchase
// it completes; the mobile API stand-in verifies purchase tokens against it and binds each token to one member.
package life.mykey.divinepath.stubs

object PlayPurchaseLedger {
    class Purchase(val purchaseToken: String, val productId: String, val packageName: String) {
        var memberId: String? = null
            internal set
    }

    private val purchases = mutableMapOf<String, Purchase>()

    @Synchronized
    fun record(purchaseToken: String, productId: String, packageName: String) {
        purchases[purchaseToken] = Purchase(purchaseToken, productId, packageName)
    }

    @Synchronized
    fun find(purchaseToken: String): Purchase? = purchases[purchaseToken]

    /** Binds the purchase to a member; false when the token is unknown or already bound to another member. */
    @Synchronized
    fun claim(purchaseToken: String, memberId: String): Boolean {
        val purchase = purchases[purchaseToken] ?: return false
        if (purchase.memberId != null && purchase.memberId != memberId) return false
        purchase.memberId = memberId
        return true
    }

    @Synchronized
    fun reset() = purchases.clear()
}
