package life.mykey.divinepath

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlin.math.sin
import life.mykey.divinepath.stubs.ReaderServiceStandIn
import life.mykey.divinepath.stubs.RealtimeVoiceStandIn
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class VoiceTest : AppTest() {
    /**
     * Resetting both before and after keeps a session from one test out of the next.
     */
    @Before @After
    fun resetVoiceService() = RealtimeVoiceStandIn.reset()

    /** A microphone at 24 kHz PCM16 that hears a 220 Hz tone for [speechMs], then silence, in real time. */
    private fun microphone(speechMs: Int) {
        val source = object : ShadowAudioRecord.AudioRecordSource {
            var sample = 0
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // At 24 kHz PCM16 mono, 48 bytes make a millisecond, so a 4800-byte read sleeps
                // 100 ms. An interrupt ends the read with 0 bytes.
                try { Thread.sleep(size / 48L) } catch (_: InterruptedException) { return 0 }
                for (i in 0 until size / 2) {
                    // sample counts across reads. With speechMs = 1000, the first 24000 samples
                    // (one second) carry the tone at amplitude 8000, and the rest are zero.
                    val s = if (sample++ < speechMs * 24) (8000 * sin(2 * Math.PI * 220 * sample / 24_000)).toInt() else 0
                    // Little-endian PCM16: the low byte first, then the high byte.
                    data[offset + 2 * i] = s.toByte()
                    data[offset + 2 * i + 1] = (s shr 8).toByte()
                }
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { source } // asked on every read
    }

    /**
     * Returns the ActivityScenario from launch, after first navigating to the talk button.
     */
    private fun openVoice(grant: Boolean) = run {
        if (grant) shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
    }.also {
        waitFor("Hello Test Reader")
        press("tab-2")
        waitFor("10 min")
        tap("Talk with the assistant")
    }

    private fun until(what: () -> Boolean) = compose.waitUntil(20_000, what)

    @Test
    fun voiceConversationLooksUpTheReportAndCompletes() {
        savedMember(products = listOf("voice_trial", "annual_forecasts"))
        microphone(speechMs = 1_000)
        openVoice(grant = true)
        // Waits up to 20 seconds for exactly one session with at least one utterance and one
        // function output.
        until { RealtimeVoiceStandIn.sessions.singleOrNull()?.run { utterances >= 1 && functionOutputs.isNotEmpty() } == true }
        val rec = RealtimeVoiceStandIn.sessions.single()
        assertTrue(rec.functionOutputs.single(), rec.functionOutputs.single().contains("\"found\":true"))
        compose.onNodeWithText("End").performClick()
        until { rec.closedCleanly }
        waitFor("Prêt à t’écouter")
        waitFor("9 min ") // 10 min of trial less the seconds completed
        // After a clean end, the realtime token must no longer be valid at the reader service.
        assertTrue(!ReaderServiceStandIn.realtimeTokenValid(rec.token))
    }

    @Test
    fun aSessionThatNeverConnectsIsCancelled() {
        savedMember()
        // With refuseKeys set, the test expects the interruption message, a cancelled reservation,
        // the full 10 min left and no utterance.
        RealtimeVoiceStandIn.refuseKeys = true
        microphone(speechMs = 0)
        openVoice(grant = true)
        waitFor("The voice connection was interrupted. Try again")
        val rec = RealtimeVoiceStandIn.sessions.single()
        until { !ReaderServiceStandIn.realtimeTokenValid(rec.token) } // the reservation was cancelled
        waitFor("Talk with the assistant")
        waitFor("10 min") // nothing billed
        assertTrue(rec.utterances == 0 && rec.functionOutputs.isEmpty())
    }

    @Suppress("DEPRECATION") // the Activity Result API receives the answer through this call
    @Test
    fun withoutTheMicrophoneItsMessageShows() {
        savedMember()
        // The permission request is answered by hand with a denial, and no voice session may be
        // started.
        openVoice(grant = false).onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("Allow the microphone to talk with the assistant.")
        assertTrue(RealtimeVoiceStandIn.sessions.isEmpty())
    }
}
