/*
 * Ends a Compose disposable effect by detaching the stored observer from the owner's lifecycle
 * when the effect leaves composition or restarts.
 */
package ir.ixtanex.android.ui.screens.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val ownerLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        ownerLifecycle.lifecycle.removeObserver(observer)
    }
}
