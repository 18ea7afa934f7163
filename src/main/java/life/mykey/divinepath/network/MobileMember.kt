/*
 * Holds a member profile from the network layer and turns its entitlement records into a
 * server-authority EntitlementSnapshot that also carries the member's email.
 */
package life.mykey.divinepath.network

import life.mykey.divinepath.domain.EntitlementAuthority
import life.mykey.divinepath.domain.EntitlementSnapshot
import life.mykey.divinepath.domain.ProductEntitlement

data class MobileMember(
    val id: String,
    val email: String,
    val displayName: String,
    val locale: String,
    val requestId: String,
    val entitlements: List<MobileEntitlement>,
    val currentTiming: MobileCurrentTiming?,
    val voiceUsage: MobileVoiceUsage?,
) {
    fun entitlementSnapshot(): EntitlementSnapshot {
        val products =
            buildSet {
                // The free preview is added before any filtering, so a member with no entitlements
                // still gets a one-item set.
                add(ProductEntitlement.FREE_PREVIEW)
                // Only active or grace records with a known product string add a product;
                // duplicates collapse in the set, so two active voice_plus records give one
                // VOICE_PLUS.
                entitlements
                    .filter { it.status == "active" || it.status == "grace" }
                    .forEach { entitlement ->
                        when (entitlement.product) {
                            "assistant_text" -> add(ProductEntitlement.ASSISTANT_TEXT)
                            "annual_forecasts" -> add(ProductEntitlement.ANNUAL_FORECASTS)
                            "full_report" -> add(ProductEntitlement.FULL_REPORT)
                            "voice_trial" -> add(ProductEntitlement.VOICE_TRIAL)
                            "voice_essential" -> add(ProductEntitlement.VOICE_ESSENTIAL)
                            "voice_plus" -> add(ProductEntitlement.VOICE_PLUS)
                        }
                    }
            }
        return EntitlementSnapshot(products, EntitlementAuthority.SERVER, email)
    }
}
