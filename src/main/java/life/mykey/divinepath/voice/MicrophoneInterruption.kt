/*
 * Decides, one microphone buffer at a time, whether the member is talking over the assistant's
 * speech. Each buffer becomes an RMS level. With nothing playing, the level only trains a slow
 * background-noise estimate. With speech playing, a loud onset starts a probe that returns LOWER,
 * then CUT if the level stays up and varies, or RESTORE after a timeout. The state lives in the
 * instance, so one object must see one continuous stream.
 */
package life.mykey.divinepath.voice

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Detects a spoken interruption from the microphone while assistant speech is playing. */
class MicrophoneInterruption {
    enum class Action { NONE, LOWER, RESTORE, CUT }

    /**
     * Running noise estimate in sample units; it never drops below 55 and reset does not clear it.
     */
    private var noise = 95.0
    private var onsetMs = 0
    private var probeMs = 0
    private var confirmedMs = 0
    private var cooldownMs = 0
    private var probing = false
    private var onsetLevel = 0.0
    private var quietest = 0.0
    private var loudest = 0.0
    private var rejectedLevel = 0.0

    fun reset() {
        onsetMs = 0
        probeMs = 0
        confirmedMs = 0
        cooldownMs = 0
        probing = false
        rejectedLevel = 0.0
    }

    fun observe(pcm: ByteArray, count: Int, playing: Boolean): Action {
        // Input is 16-bit little-endian PCM, two bytes per frame; an odd trailing byte is ignored.
        val frames = count / 2
        if (frames == 0) return Action.NONE
        var sum = 0.0
        repeat(frames) { index ->
            val value = (pcm[index * 2].toInt() and 255) or (pcm[index * 2 + 1].toInt() shl 8)
            sum += value.toDouble() * value
        }
        val level = sqrt(sum / frames)
        // Assumes 24 frames per ms, so block is this buffer's length in ms: 960 bytes are 480
        // frames, or 20 ms. All timers below count in these ms.
        val block = (frames / 24).coerceAtLeast(1)
        if (!playing) {
            val wasProbing = probing
            reset()
            // Background noise is learned only while nothing is playing.
            noise = (noise + (level.coerceAtMost(noise * 1.5) - noise) * 0.015).coerceAtLeast(55.0)
            return if (wasProbing) Action.RESTORE else Action.NONE
        }

        // With the starting noise of 95 the threshold is 266, and it never drops below 165.
        val activation = max(165.0, noise * 2.8)
        if (!probing) {
            if (cooldownMs > 0) {
                cooldownMs -= block
                return Action.NONE
            }
            if (level < activation) rejectedLevel = 0.0
            // After a rejected probe, sound must be 30% louder than that onset to start a new one,
            // until the level first falls under activation.
            val effectiveActivation = max(activation, rejectedLevel * 1.3)
            onsetMs = if (level >= effectiveActivation) onsetMs + block else 0
            // Two consecutive 20 ms blocks over the threshold are needed, and any quieter block
            // restarts the count.
            if (onsetMs < 40) return Action.NONE
            probing = true
            onsetLevel = level
            quietest = Double.POSITIVE_INFINITY
            loudest = 0.0
            return Action.LOWER
        }

        probeMs += block
        // Only levels after the first 100 ms of probing count toward confirmation.
        if (probeMs >= 100) {
            quietest = min(level, quietest)
            loudest = max(level, loudest)
            confirmedMs = if (level >= max(activation, onsetLevel * 0.45)) confirmedMs + block else 0
            // Confirmation needs 60 ms of sustained level plus at least a 15% spread between the
            // quietest and loudest levels, so a steady sound alone is not enough.
            if (confirmedMs >= 60 && loudest > quietest * 1.15) {
                reset()
                return Action.CUT
            }
        }
        // If nothing is confirmed within 240 ms of probing, volume is restored, the onset level is
        // remembered and 240 ms of input are ignored.
        if (probeMs >= 240) {
            reset()
            rejectedLevel = onsetLevel
            cooldownMs = 240
            return Action.RESTORE
        }
        return Action.NONE
    }
}
