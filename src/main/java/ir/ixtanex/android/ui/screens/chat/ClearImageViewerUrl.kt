/*
 * Resets the image viewer URL holder to null when it is called as a callback.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ClearImageViewerUrl(
    private val imageViewerUrl: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        imageViewerUrl.value = null
    }
}
