/*
 * Cancels a voice session on the server and returns the updated voice usage, or any thrown error,
 * as a Result.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceSession
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun cancelVoiceSessionResult(client: SecureMobileApiClient, tokens: MobileTokens, voiceRequestId: String, session: MobileVoiceSession): Result<MobileVoiceUsage> = runCatching {
    client.cancelVoiceSession(tokens.accessToken, voiceRequestId, session.sessionId)
}
