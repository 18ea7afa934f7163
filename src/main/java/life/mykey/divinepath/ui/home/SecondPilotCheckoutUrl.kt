/*
 * Makes the same pilotCheckout call as firstPilotCheckoutUrl, sending only the access token from
 * tokens, and exposure may be null.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun secondPilotCheckoutUrl(
    mobileApi: SecureMobileApiClient,
    tokens: MobileTokens,
    kind: String,
    exposure: String?,
    locale: String
): String = mobileApi.pilotCheckout(tokens.accessToken, kind, exposure, locale)
