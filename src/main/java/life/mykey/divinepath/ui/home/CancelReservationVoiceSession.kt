/*
 * Cancels a voice session through the API and returns the updated voice usage, or the thrown
 * error, as a Result.
 */
package life.mykey.divinepath.ui.home

import kotlin.jvm.internal.Ref
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun cancelReservationVoiceSession(
    mobileApi: SecureMobileApiClient,
    tokens: Ref.ObjectRef<MobileTokens?>,
    voiceRequestId: String,
    id: String,
): Result<MobileVoiceUsage> =
    runCatching {
        // If the token holder is null, this line throws, and runCatching turns that into a failed
        // Result.
        mobileApi.cancelVoiceSession(tokens.element!!.accessToken, voiceRequestId, id)
    }
