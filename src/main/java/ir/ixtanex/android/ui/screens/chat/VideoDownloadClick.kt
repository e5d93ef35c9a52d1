package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.utils.MediaDownloader

internal class VideoDownloadClick(private val ctxLocal: Context, private val videoUrl: String, private val message: Message, private val doc: String): () -> Unit {
    override operator fun invoke() {
        val documentName = message.documentName
        // A blank document name falls back to the last path segment of the document
        val fileName = if (documentName == null) null else if (documentName.isNotBlank()) documentName else null
        // For example, a null documentName with doc "media/v/clip.mp4" saves as "clip.mp4". A doc
        // with no '/' is used whole.
        MediaDownloader.download(ctxLocal, videoUrl, fileName ?: doc.substringAfterLast('/'))
    }
}
