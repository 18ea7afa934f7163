package life.mykey.divinepath.ui.home

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * The completion chime: a short tone, a longer one when the weekly key unlocks. The generator is
 * created on first play, and release may run more than once.
 */
class ActionSounds(private val context: Context) {
    private var tones: ToneGenerator? = null

    fun play(unlocked: Boolean) {
        // A silenced or vibrating phone stays quiet.
        if (context.getSystemService(AudioManager::class.java)?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val generator = tones ?: ToneGenerator(AudioManager.STREAM_MUSIC, 60).also { tones = it }
        generator.startTone(if (unlocked) ToneGenerator.TONE_PROP_PROMPT else ToneGenerator.TONE_PROP_ACK)
    }

    fun stop() {
        tones?.stopTone()
    }

    fun release() {
        tones?.release()
        tones = null
    }
}
