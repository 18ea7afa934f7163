/*
 * Bridges billing gateway callbacks into Compose state. Each callback launches a coroutine on the
 * given scope and writes the ready, message, pending-purchase and busy holders that the caller
 * supplies and reads.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import life.mykey.divinepath.billing.PlayBillingGateway

internal class BillingListener(
    private val scope: CoroutineScope,
    private val billingReady: MutableState<Boolean>,
    private val billingMessage: MutableState<String>,
    private val pendingPlayPurchases: MutableState<List<PlayBillingGateway.ObservedPurchase>>,
    private val billingBusy: MutableState<Boolean>,
) : PlayBillingGateway.Listener {
    override fun onAvailabilityChanged(ready: Boolean) {
        scope.launch {
            billingReady.value = ready
            // A false value leaves the last message in place; only becoming ready clears it.
            if (ready) {
                billingMessage.value = ""
            }
        }
    }

    override fun onPurchaseObserved(purchase: PlayBillingGateway.ObservedPurchase) {
        // Example: pending tokens [A, B] plus a new A gives [A, B] with the original A entry, so
        // repeat reports don't grow the list.
        scope.launch {
            // Keeps the first purchase seen for each purchase token.
            pendingPlayPurchases.value = (pendingPlayPurchases.value + purchase)
                .distinctBy { it.purchaseToken }
        }
    }

    override fun onPurchaseFinalized(purchaseToken: String) {
        scope.launch {
            // Both the finalize and message callbacks end the busy state, so either outcome
            // releases it.
            billingBusy.value = false
            billingMessage.value = "purchase_verified"
        }
    }

    override fun onBillingMessage(message: String) {
        scope.launch {
            billingBusy.value = false
            billingMessage.value = message
        }
    }
}
