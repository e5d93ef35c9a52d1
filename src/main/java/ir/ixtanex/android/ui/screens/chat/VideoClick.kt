/*
 * Click action that passes its stored video URL to onVideoClick.
 */
package ir.ixtanex.android.ui.screens.chat

internal class VideoClick(private val onVideoClick: (String) -> Unit, private val videoUrl: String): () -> Unit {
    override operator fun invoke() {
        onVideoClick(videoUrl)
    }
}
