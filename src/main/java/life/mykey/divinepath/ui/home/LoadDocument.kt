/*
 * Picks the API endpoint for a library item from its type string and wraps the loaded document, or
 * any error, in a Result.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileDocument
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadDocument(
    item: MobileLibraryItem,
    client: SecureMobileApiClient,
    tokens: MobileTokens,
): Result<MobileDocument> =
    runCatching {
        // Any type other than the two exact, case-sensitive matches falls through to the report
        // endpoint.
        when {
            item.type == "free_preview" -> client.preview(tokens.accessToken, item.id)
            item.type == "annual_forecasts" -> client.forecasts(tokens.accessToken, item.id)
            else -> client.report(tokens.accessToken, item.id)
        }
    }
