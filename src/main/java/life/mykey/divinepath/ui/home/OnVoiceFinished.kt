package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.voice.RealtimeVoiceClient

/**
 * Ends a voice session for the given member. Stale results for another member or request are
 * ignored.
 */
internal fun onVoiceFinished(target: MobileMember, updated: Result<MobileVoiceUsage>, mobileMember: MutableState<MobileMember?>, voiceRequestId: String, voiceUsage: MutableState<MobileVoiceUsage?>, voiceClient: MutableState<RealtimeVoiceClient?>, voiceBusy: MutableState<Boolean>, voiceElapsed: MutableIntState) {
    // Only reset the voice state if the session still belongs to the current member and request
    if (mobileMember.value?.id == target.id && mobileMember.value?.requestId == target.requestId) {
        // A failed update keeps the previous usage, but the session is still torn down below.
        updated.onSuccess { voiceUsage.value = updatedBalance(voiceRequestId, target, voiceUsage, it) }
        voiceClient.value = null
        voiceBusy.value = false
        voiceElapsed.intValue = 0
    }
}

/**
 * A session billed to another request (a feedback bonus) only changes that bonus; the member's own
 * usage keeps a bonus tied to another request, as loadLatestVoice merges it.
 */
internal fun updatedBalance(voiceRequestId: String, target: MobileMember, voiceUsage: MutableState<MobileVoiceUsage?>, updated: MobileVoiceUsage): MobileVoiceUsage? {
    val current = voiceUsage.value
    if (voiceRequestId != target.requestId) return current?.withFeedbackBalance(updated) ?: updated
    val sponsored = current?.takeIf { it.feedbackBonusRequestId != null && it.feedbackBonusRequestId != target.requestId }
    return if (sponsored == null) updated else updated.withFeedbackBalance(sponsored)
}
