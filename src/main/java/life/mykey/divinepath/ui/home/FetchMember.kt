/*
 * Calls the current-member lookup with the given token and returns any thrown exception as a
 * failed Result.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun fetchMember(
    mobileApi: SecureMobileApiClient,
    token: String
): Result<MobileMember> = runCatching { mobileApi.me(token) }
