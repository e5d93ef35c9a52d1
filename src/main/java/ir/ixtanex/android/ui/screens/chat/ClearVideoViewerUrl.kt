/*
 * Resets the video viewer URL holder to null when it is called as a callback.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ClearVideoViewerUrl(
    private val videoViewerUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        videoViewerUrl.value = null
    }
}
