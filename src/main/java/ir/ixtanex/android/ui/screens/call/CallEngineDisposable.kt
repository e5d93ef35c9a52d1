/*
 * Cleans up a call when the Compose effect that returned this object leaves composition: it
 * cancels the polling job, disposes the engine on a background coroutine, then releases both video
 * renderers, with the engine and view steps each caught so one failure does not skip the next.
 */
package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.webrtc.SurfaceViewRenderer

internal class CallEngineDisposable(
    private val pollJobState: MutableState<Job?>,
    private val engine: CallEngine,
    private val localViewState: MutableState<SurfaceViewRenderer?>,
    private val remoteViewState: MutableState<SurfaceViewRenderer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // cancel polling job
        val currentPoll = pollJobState.value
        currentPoll?.cancel()

        // dispose engine asynchronously (safe wrapper will swallow errors)
        CoroutineScope(Dispatchers.IO).launch {
            // The fresh IO scope is not tied to the screen, so disposal still runs after
            // composition ends and stays off the main thread; launch returns at once, so the
            // renderers below may be released before engine.dispose finishes.
            try {
                engine.dispose()
            } catch (e: Exception) {
                // swallow
            }
        }

        // release local view if present
        try {
            // The state is read at dispose time, so a renderer stored after the effect started is
            // still released, and null means there is nothing to release.
            val local = localViewState.value
            local?.release()
        } catch (e: Exception) {
            // swallow
        }

        // release remote view if present
        try {
            val remote = remoteViewState.value
            remote?.release()
        } catch (e: Exception) {
            // swallow
        }
    }
}
