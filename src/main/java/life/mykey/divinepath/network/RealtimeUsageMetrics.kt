/*
 * Per-model token counts split by text and audio across input, cached input and output, plus
 * responses.
 */
package life.mykey.divinepath.network

data class RealtimeUsageMetrics(
    val model: String,
    val inputTextTokens: Int,
    val inputAudioTokens: Int,
    val inputCachedTextTokens: Int,
    val inputCachedAudioTokens: Int,
    val outputTextTokens: Int,
    val outputAudioTokens: Int,
    val responseCount: Int,
)
