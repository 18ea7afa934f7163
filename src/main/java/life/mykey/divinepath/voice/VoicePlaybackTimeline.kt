/*
 * Keeps a frame timeline of the assistant audio queued for the player since the last interruption.
 * It holds one span per audio part and a record of which responses were cut. The client appends
 * each decoded delta here before writing it, then compares the player head against it to tell
 * whether speech is still audible. On interruption it gets per-part heard times, plus a new
 * generation that invalidates writes still in flight.
 */
package life.mykey.divinepath.voice

/** Tracks delivered audio frames so an interruption can report how much of each part was heard. */
class VoicePlaybackTimeline(private val sampleRate: Int) {
    /**
     * Bumped by each interrupt; a writer holding an older value must stop.
     */
    var generation = 0L
        private set
    /**
     * Frames appended since the last interrupt; spans are positions on this count.
     */
    private var nextFrame = 0L
    private var activeResponse: String? = null
    /**
     * Responses that were interrupted; append and audioStarted refuse their later audio.
     */
    private val interrupted = mutableSetOf<String>()
    private val parts = linkedMapOf<Part, Span>()

    data class Part(val itemId: String, val contentIndex: Int)
    data class Cut(val part: Part, val heardMs: Long)
    private data class Span(val start: Long, var end: Long, var complete: Boolean = false)

    fun audibleResponse(playedFrames: Long): String? =
        activeResponse?.takeIf { playedFrames < nextFrame }

    fun started(response: String) { activeResponse = response }

    fun audioStarted(response: String, part: Part) {
        // An existing span is kept, so a repeat keeps its original start.
        if (response !in interrupted && parts[part] == null) parts[part] = Span(nextFrame, nextFrame)
    }

    fun audioFinished(part: Part) { parts[part]?.complete = true }

    fun append(response: String, part: Part, frames: Int): Boolean {
        // The client passes bytes/2 as frames. Example: starting at 0, a 9,600-byte delta adds
        // 4,800 frames, and that part's span becomes 0 to 4,800.
        if (response in interrupted || frames <= 0) return false
        activeResponse = response
        val span = parts.getOrPut(part) { Span(nextFrame, nextFrame) }
        nextFrame += frames
        span.end = nextFrame
        return true
    }

    /** Advances the output generation and returns how much of each unfinished part was heard. */
    fun interrupt(playedFrames: Long): List<Cut> {
        activeResponse?.let(interrupted::add)
        activeResponse = null
        generation += 1
        val cuts = parts.mapNotNull { (part, span) ->
            if (span.complete && playedFrames >= span.end) return@mapNotNull null
            val playedEnd = playedFrames.coerceAtMost(span.end)
            Cut(part, (playedEnd - span.start).coerceAtLeast(0) * 1_000 / sampleRate)
        }
        nextFrame = 0
        parts.clear()
        return cuts
    }
}
