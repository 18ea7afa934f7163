/*
 * Fetches the referral dashboard for a token, returning it or any thrown error as a Result.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileReferralDashboard
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadReferralDashboard(client: SecureMobileApiClient, token: String): Result<MobileReferralDashboard> =
    runCatching { client.referralDashboard(token) }
