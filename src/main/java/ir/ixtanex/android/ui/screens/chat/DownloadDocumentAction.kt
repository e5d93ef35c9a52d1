package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import ir.ixtanex.android.utils.MediaDownloader

private class DownloadDocumentAction(private val context: Context, private val url: String, private val documentName: String?, private val document: String) : () -> Unit {
    override fun invoke() {
        // Fall back to the last path segment when no usable name is given
        val fileName = documentName?.takeIf { it.isNotBlank() } ?: document.substringAfterLast('/')
        MediaDownloader.download(context, url, fileName)
    }
}
