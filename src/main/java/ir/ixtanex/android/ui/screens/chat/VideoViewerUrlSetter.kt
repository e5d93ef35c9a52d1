/*
 * Function object that writes each URL it receives into the given Compose state, replacing any
 * earlier value.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

class VideoViewerUrlSetter(
    private val videoViewerUrlState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        videoViewerUrlState.value = url
    }
}
