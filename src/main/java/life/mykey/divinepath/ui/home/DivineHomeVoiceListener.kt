/*
 * Turns callbacks from a realtime voice client into updates of the home screen's Compose state.
 * Most callbacks launch on the given scope before they write state, so writes do not happen
 * directly on the thread that calls the listener. State, output level and the second counters are
 * copied straight into their holders. The finish callback first settles the session with the
 * server on an IO coroutine, completing it if the call connected or cancelling it if not, and then
 * passes the outcome to onVoiceFinished. Errors go to onVoiceError.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import life.mykey.divinepath.domain.AppLanguage
import life.mykey.divinepath.network.MobileMember
import life.mykey.divinepath.network.MobileTokens
import life.mykey.divinepath.network.MobileVoiceSession
import life.mykey.divinepath.network.MobileVoiceUsage
import life.mykey.divinepath.network.RealtimeUsageMetrics
import life.mykey.divinepath.network.SecureMobileApiClient
import life.mykey.divinepath.voice.RealtimeVoiceClient
import life.mykey.divinepath.voice.RealtimeVoiceState

/**
 * The access token is read through the shared Ref each time it is needed, so a callback sees
 * whatever token is stored there at that moment rather than a copy captured at construction.
 */
internal class DivineHomeVoiceListener(
    private val scope: CoroutineScope,
    private val tokens: Ref.ObjectRef<MobileTokens?>,
    private val mobileTokens: MutableState<MobileTokens?>,
    private val voiceLaunchListMentioned: MutableState<Boolean>,
    private val voiceState: MutableState<VoiceState>,
    private val outputLevel: MutableState<Float>,
    private val voiceElapsed: MutableIntState,
    private val voiceRemaining: MutableIntState,
    private val mobileApi: SecureMobileApiClient,
    private val voiceRequestId: String,
    private val session: MobileVoiceSession,
    private val member: MobileMember,
    private val mobileMember: MutableState<MobileMember?>,
    private val voiceUsage: MutableState<MobileVoiceUsage?>,
    private val voiceClient: MutableState<RealtimeVoiceClient?>,
    private val voiceBusy: MutableState<Boolean>,
    private val language: MutableState<AppLanguage>,
    private val voiceError: MutableState<String?>
) : RealtimeVoiceClient.Listener {
    override fun onLaunchListMentioned() {
        scope.launch {
            // Only flag it while the session's tokens are still the current ones.
            if (mobileTokens.value?.accessToken == tokens.element!!.accessToken) {
                voiceLaunchListMentioned.value = true
            }
        }
    }

    override fun onStateChanged(state: RealtimeVoiceState) {
        scope.launch {
            // Finished maps to Ready, so a normal end puts the screen back in its idle state.
            // Because this when is an expression, a new client state will not compile until it
            // gets a branch here.
            voiceState.value = when (state) {
                RealtimeVoiceState.Connecting -> VoiceState.Connecting
                RealtimeVoiceState.Listening -> VoiceState.Listening
                RealtimeVoiceState.Thinking -> VoiceState.Thinking
                RealtimeVoiceState.Speaking -> VoiceState.Speaking
                RealtimeVoiceState.Finished -> VoiceState.Ready
                RealtimeVoiceState.Error -> VoiceState.Error
            }
        }
    }

    override fun onOutputLevel(level: Float) {
        scope.launch { outputLevel.value = level }
    }

    override fun onSecondsChanged(elapsed: Int, remaining: Int) {
        // Elapsed and remaining are set in the same coroutine, so a reader on that scope never
        // sees one counter updated without the other.
        scope.launch {
            voiceElapsed.intValue = elapsed
            voiceRemaining.intValue = remaining
        }
    }

    override fun onFinished(durationSeconds: Int, metrics: RealtimeUsageMetrics, connected: Boolean) {
        // Settle the session on IO, then apply the result on the screen's scope.
        CoroutineScope(Dispatchers.IO).launch {
            val completion = if (connected) {
                // runCatching turns a network failure into a failed Result, so the IO coroutine
                // does not throw. That Result, success or failure, reaches onVoiceFinished either
                // way.
                runCatching {
                    mobileApi.completeVoiceSession(
                        tokens.element!!.accessToken,
                        voiceRequestId,
                        session.sessionId,
                        durationSeconds,
                        metrics
                    )
                }
            } else {
                runCatching {
                    mobileApi.cancelVoiceSession(tokens.element!!.accessToken, voiceRequestId, session.sessionId)
                }
            }
            // The Result is handed back to the screen's scope because onVoiceFinished writes
            // Compose state holders.
            scope.launch {
                onVoiceFinished(
                    target = member,
                    updated = completion,
                    mobileMember = mobileMember,
                    voiceRequestId = voiceRequestId,
                    voiceUsage = voiceUsage,
                    voiceClient = voiceClient,
                    voiceBusy = voiceBusy,
                    voiceElapsed = voiceElapsed
                )
            }
        }
    }

    override fun onError(message: String) {
        // Like the other callbacks, the error handler runs on the screen's scope rather than on
        // the calling thread.
        scope.launch { onVoiceError(language, voiceError) }
    }
}
