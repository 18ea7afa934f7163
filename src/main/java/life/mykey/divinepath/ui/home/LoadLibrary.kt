/*
 * Loads the member's library list, returning null instead of throwing when the request fails in
 * any way.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadLibrary(client: SecureMobileApiClient, tokens: MobileTokens): List<MobileLibraryItem>? = runCatching { client.library(tokens.accessToken) }.getOrNull()
