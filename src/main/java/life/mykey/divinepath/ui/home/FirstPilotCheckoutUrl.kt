/*
 * Fetches a pilot checkout URL by passing only the access token from tokens, with kind, optional
 * exposure and locale, to the mobile API client.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun firstPilotCheckoutUrl(
    mobileApi: SecureMobileApiClient,
    tokens: MobileTokens,
    kind: String,
    exposure: String?,
    locale: String
): String = mobileApi.pilotCheckout(tokens.accessToken, kind, exposure, locale)
