package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

// Yields null when there is no remote renderer to release.
internal suspend fun releaseRenderers(
    localView: MutableState<SurfaceViewRenderer?>,
    remoteView: MutableState<SurfaceViewRenderer?>
): Unit? {
    // Separate try blocks mean a failure releasing the local view never prevents the remote
    // release.
    try {
        localView.value?.release()
    } catch (_: Exception) {
    }

    return try {
        remoteView.value?.release()
    } catch (_: Exception) {
    }
}
