/*
 * Exchanges the refresh token for a new session; any exception becomes null, so callers cannot
 * tell failure kinds apart.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun refreshSession(
    apiClient: SecureMobileApiClient,
    tokens: MobileTokens,
): MobileAuthSession? = runCatching { apiClient.refresh(tokens.refreshToken) }.getOrNull()
