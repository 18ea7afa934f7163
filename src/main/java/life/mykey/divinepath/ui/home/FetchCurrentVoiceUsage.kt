/*
 * Reads the member's voice usage with the access token from the shared holder; any failure,
 * including a missing token, becomes null.
 */
package life.mykey.divinepath.ui.home

import kotlin.jvm.internal.Ref
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun fetchCurrentVoiceUsage(
    mobileApi: SecureMobileApiClient,
    tokens: Ref.ObjectRef<MobileTokens?>,
    member: MobileMember,
): MobileVoiceUsage? =
    runCatching { mobileApi.voiceUsage(tokens.element!!.accessToken, member.requestId) }.getOrNull()
