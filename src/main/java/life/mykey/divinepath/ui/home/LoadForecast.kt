/*
 * Fetches the forecast document for one library item, by its id, with the member's access token.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileDocument
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

/**
 * Any thrown error becomes null instead of propagating.
 */
internal suspend fun loadForecast(client: SecureMobileApiClient, tokens: MobileTokens, item: MobileLibraryItem): MobileDocument? = runCatching {
    client.forecasts(tokens.accessToken, item.id)
}.getOrNull()
