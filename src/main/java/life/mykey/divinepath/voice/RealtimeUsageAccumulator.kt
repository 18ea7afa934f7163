/*
 * Sums token usage over a realtime session from response.done events and hands it out as
 * RealtimeUsageMetrics. collect ignores every other event type and any response already counted,
 * and snapshot can be read at any time. Both are synchronized on the instance, so a snapshot never
 * sees a half-applied event.
 */
package life.mykey.divinepath.voice

import life.mykey.divinepath.network.RealtimeUsageMetrics
import org.json.JSONObject
import java.util.Collections

class RealtimeUsageAccumulator(private val model: String) {
    /**
     * Response ids already counted, so a repeated response.done for the same id is skipped. It
     * falls back to event_id when the response has no id, and a blank id is never deduplicated.
     */
    private val responseIds = Collections.synchronizedSet(mutableSetOf<String>())
    private var inputText = 0
    private var inputAudio = 0
    private var cachedText = 0
    private var cachedAudio = 0
    private var outputText = 0
    private var outputAudio = 0
    private var responses = 0

    @Synchronized
    fun collect(event: JSONObject) {
        if (event.optString("type") != "response.done") return
        val response = event.optJSONObject("response") ?: return
        val id = response.optString("id", event.optString("event_id"))
        if (id.isNotBlank() && !responseIds.add(id)) return
        val usage = response.optJSONObject("usage") ?: return
        // Token details may appear under either spelling.
        val input = usage.optJSONObject("input_token_details")
            ?: usage.optJSONObject("input_tokens_details")
            ?: JSONObject()
        val output = usage.optJSONObject("output_token_details")
            ?: usage.optJSONObject("output_tokens_details")
            ?: JSONObject()
        val cache = input.optJSONObject("cached_tokens_details") ?: JSONObject()
        // Each value is clamped to 0..100,000,000 before it is added, and a missing field counts
        // as 0.
        fun count(name: String): Int = input.optLong(name, 0).coerceIn(0, 100_000_000).toInt()
        inputText += count("text_tokens")
        inputAudio += count("audio_tokens")
        cachedText += cache.optLong("text_tokens", 0).coerceIn(0, 100_000_000).toInt()
        cachedAudio += cache.optLong("audio_tokens", 0).coerceIn(0, 100_000_000).toInt()
        outputText += output.optLong("text_tokens", 0).coerceIn(0, 100_000_000).toInt()
        outputAudio += output.optLong("audio_tokens", 0).coerceIn(0, 100_000_000).toInt()
        // responses counts only events that carried usage, but the id is recorded even when usage
        // is missing.
        responses += 1
    }

    @Synchronized
    fun snapshot(): RealtimeUsageMetrics = RealtimeUsageMetrics(
        model = model,
        inputTextTokens = inputText,
        inputAudioTokens = inputAudio,
        inputCachedTextTokens = cachedText,
        inputCachedAudioTokens = cachedAudio,
        outputTextTokens = outputText,
        outputAudioTokens = outputAudio,
        responseCount = responses,
    )
}
