/*
 * Stops the voice client when the Compose effect is disposed. A null client makes dispose do
 * nothing.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.DisposableEffectResult

import life.mykey.divinepath.voice.RealtimeVoiceClient

internal class RealtimeVoiceClientDisposable(
    private val client: RealtimeVoiceClient?
) : DisposableEffectResult {
    override fun dispose() {
        client?.stop()
    }
}
