/*
 * Closes the billing gateway when the Compose effect is disposed. A null gateway makes dispose do
 * nothing.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.DisposableEffectResult

import life.mykey.divinepath.billing.PlayBillingGateway

internal class PlayBillingGatewayDisposable(
    private val gateway: PlayBillingGateway?
) : DisposableEffectResult {
    override fun dispose() {
        gateway?.close()
    }
}
