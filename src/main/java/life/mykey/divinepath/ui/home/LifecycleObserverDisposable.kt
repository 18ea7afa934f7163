/*
 * Compose effect result that removes the observer from the lifecycle on disposal. A null lifecycle
 * makes dispose do nothing.
 */
package life.mykey.divinepath.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
