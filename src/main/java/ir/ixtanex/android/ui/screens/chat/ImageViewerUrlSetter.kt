/*
 * Function object that writes each URL it receives into the given Compose state, replacing any
 * earlier value.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

class ImageViewerUrlSetter(
    private val imageViewerUrlState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        imageViewerUrlState.value = url
    }
}
