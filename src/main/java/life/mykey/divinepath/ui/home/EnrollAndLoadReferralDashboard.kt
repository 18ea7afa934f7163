/*
 * Tries to enroll in the referral pilot, then fetches the referral dashboard with the same token,
 * returning null if that fetch throws.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileReferralDashboard
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun enrollAndLoadReferralDashboard(mobileApi: SecureMobileApiClient, token: String): MobileReferralDashboard? {
    // Any enrollment failure is swallowed, so the dashboard fetch still runs.
    runCatching { mobileApi.enrollInReferralPilot(token) }
    return runCatching { mobileApi.referralDashboard(token) }.getOrNull()
}
