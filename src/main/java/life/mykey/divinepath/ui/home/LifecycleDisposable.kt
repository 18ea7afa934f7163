/*
 * Compose effect cleanup: dispose detaches the observer from the lifecycle, skipped when it is
 * null, then stops the sounds.
 */
package life.mykey.divinepath.ui.home

private class LifecycleDisposable(
    private val lifecycle: androidx.lifecycle.Lifecycle?,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
    private val sounds: ActionSounds
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
        sounds.stop()
    }
}
