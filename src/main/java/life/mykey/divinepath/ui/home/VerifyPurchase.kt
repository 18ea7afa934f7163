/*
 * Sends an observed Play purchase to the server for verification, then accepts the returned member
 * only if it is the signed-in member and, for the full report offer, carries that entitlement.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState
import life.mykey.divinepath.billing.PlayBillingGateway
import life.mykey.divinepath.domain.ProductEntitlement
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun verifyPurchase(
    apiClient: SecureMobileApiClient,
    accessToken: String,
    purchase: PlayBillingGateway.ObservedPurchase,
    mobileMemberState: MutableState<MobileMember?>,
): Result<MobileMember> = runCatching {
    // Purchase fields are forwarded unchanged; an exception here yields a failed Result with no
    // local checks run.
    val verifiedMember = apiClient.verifyGooglePlayPurchase(
        accessToken = accessToken,
        catalogVersion = purchase.catalogVersion,
        offerId = purchase.offerId,
        productId = purchase.productId,
        purchaseToken = purchase.purchaseToken,
        packageName = purchase.packageName,
        requestId = purchase.requestId,
    )
    // The signed-in member is read after verification, so a sign-out meanwhile fails the check.
    if (verifiedMember.id != mobileMemberState.value?.id) throw IllegalStateException("Check failed.")
    // Full report purchases must also return the same requestId and own FULL_REPORT; other offers
    // skip this check, and both checks share one error message.
    if (purchase.offerId == "full_report") {
        if (
            verifiedMember.requestId != purchase.requestId ||
            !verifiedMember.entitlementSnapshot().owns(ProductEntitlement.FULL_REPORT)
        ) {
            throw IllegalStateException("Check failed.")
        }
    }
    verifiedMember
}
