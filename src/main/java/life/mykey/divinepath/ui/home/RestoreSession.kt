/*
 * Rebuilds a session from saved tokens by fetching the member; a 401 on that fetch triggers one
 * refresh attempt instead.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileApiException
import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun restoreSession(
    saved: MobileTokens,
    apiClient: SecureMobileApiClient,
): Result<MobileAuthSession> = runCatching {
    try {
        MobileAuthSession(saved, apiClient.me(saved.accessToken))
    } catch (error: MobileApiException) {
        // Other statuses, other exception types, and a failing refresh all end in a failed Result.
        if (error.status != 401) throw error
        apiClient.refresh(saved.refreshToken)
    }
}
