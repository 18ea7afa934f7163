/*
 * Signs the user out in a fixed order: a best-effort server logout, then clearing the stored
 * session, then the member kept by the notification scheduler, then resetting every Compose state
 * passed in to its signed-out default. The network and storage calls run on Dispatchers.IO. All
 * state writes happen on the caller's dispatcher after each withContext returns. Because every
 * reset follows the awaited IO steps, the UI flips to the Welcome screen only after the stored
 * session is gone.
 */
package life.mykey.divinepath.ui.home

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import life.mykey.divinepath.network.MobileChatMessage
import life.mykey.divinepath.network.MobileLibraryItem
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileSessionStore
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.notifications.DailyKeyNotificationScheduler
import life.mykey.divinepath.voice.RealtimeVoiceClient

/**
 * A null token skips the server call entirely, so only the local cleanup runs.
 */
internal suspend fun signOutSteps(
    token: String?,
    context: Context,
    mobileApi: SecureMobileApiClient,
    sessionStore: MobileSessionStore,
    cachedDaysState: MutableState<Map<String, Int>>,
    mobileTokensState: MutableState<MobileTokens?>,
    mobileMemberState: MutableState<MobileMember?>,
    mobileLibraryState: MutableState<List<MobileLibraryItem>>,
    assistantMessagesState: MutableState<List<MobileChatMessage>>,
    assistantErrorState: MutableState<String>,
    assistantRemainingState: MutableIntState,
    assistantBusyState: MutableState<Boolean>,
    voiceClientState: MutableState<RealtimeVoiceClient?>,
    voiceBusyState: MutableState<Boolean>,
    voiceStateState: MutableState<VoiceState>,
    voiceUsageState: MutableState<MobileVoiceUsage?>,
    signedOutScreenState: MutableState<SignedOutScreen>,
    selectedTabState: MutableIntState
) {
    // A failed server logout is ignored; the local session is cleared regardless.
    token?.let { accessToken ->
        withContext(Dispatchers.IO) {
            runCatching { mobileApi.logout(accessToken) }
        }
    }
    // Starts only after the logout attempt has finished, whether that attempt succeeded or threw.
    withContext(Dispatchers.IO) {
        sessionStore.clear()
    }
    DailyKeyNotificationScheduler.clearMember(context)
    cachedDaysState.value = emptyMap()
    mobileTokensState.value = null
    mobileMemberState.value = null
    mobileLibraryState.value = emptyList()
    assistantMessagesState.value = emptyList()
    assistantErrorState.value = ""
    // Zero means no assistant allowance carries over to whoever signs in next.
    assistantRemainingState.intValue = 0
    assistantBusyState.value = false
    // The client is stopped before its reference is dropped. Nulling it first would lose this
    // state's handle to the running voice session.
    voiceClientState.value?.stop()
    voiceClientState.value = null
    voiceBusyState.value = false
    // Voice state goes back to Ready rather than null, so voice UI reads a valid idle state after
    // sign-out.
    voiceStateState.value = VoiceState.Ready
    voiceUsageState.value = null
    signedOutScreenState.value = SignedOutScreen.Welcome
    selectedTabState.intValue = 0
}
