/*
 * Holds the owned products with their source and a label, and answers access checks by set
 * membership.
 */
package life.mykey.divinepath.domain

data class EntitlementSnapshot(
    val products: Set<ProductEntitlement>,
    val authority: EntitlementAuthority,
    val accountLabel: String
) {
    fun owns(product: ProductEntitlement): Boolean = product in products
    /**
     * True when any one of the three voice products is owned.
     */
    val hasVoiceAccess: Boolean
        get() = owns(ProductEntitlement.VOICE_TRIAL) ||
            owns(ProductEntitlement.VOICE_ESSENTIAL) ||
            owns(ProductEntitlement.VOICE_PLUS)

    companion object {
        // A signed-out state still carries SERVER authority, with only FREE_PREVIEW.
        fun signedOut(): EntitlementSnapshot = EntitlementSnapshot(
            products = setOf(ProductEntitlement.FREE_PREVIEW),
            authority = EntitlementAuthority.SERVER,
            accountLabel = "free"
        )
    }
}
