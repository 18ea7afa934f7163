/*
 * Loads the member's voice usage and, when the previous usage names a different feedback-bonus
 * request, merges that request's balance in.
 */
package life.mykey.divinepath.ui.home

import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient

internal suspend fun loadLatestVoice(
    apiClient: SecureMobileApiClient,
    tokens: MobileTokens,
    member: MobileMember,
    fallback: MobileVoiceUsage?,
): Result<MobileVoiceUsage> = runCatching {
    val confirmedUsage = apiClient.voiceUsage(tokens.accessToken, member.requestId)
    // A null fallback, a null bonus id, or a bonus id equal to the member's own requestId skips
    // the second call; if either call throws, the whole Result fails.
    val sponsoredBalance = fallback
        ?.feedbackBonusRequestId
        ?.takeUnless { it == member.requestId }
        ?.let { sponsoredRequestId ->
            apiClient.voiceUsage(tokens.accessToken, sponsoredRequestId)
        }
    if (sponsoredBalance == null) confirmedUsage else confirmedUsage.withFeedbackBalance(sponsoredBalance)
}
