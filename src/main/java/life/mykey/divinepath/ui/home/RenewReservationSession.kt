/*
 * Exchanges the stored refresh token for a new auth session.
 */
package life.mykey.divinepath.ui.home

import kotlin.jvm.internal.Ref
import life.mykey.divinepath.network.MobileAuthSession
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun renewReservationSession(
    mobileApi: SecureMobileApiClient,
    tokens: Ref.ObjectRef<MobileTokens?>,
): MobileAuthSession {
    // Unlike the other helpers, this one throws its failures, including a null holder, instead of
    // wrapping them.
    return mobileApi.refresh(tokens.element!!.refreshToken)
}
