/*
 * Click action that hands its stored context and full URL to MediaDownloader.download when
 * invoked.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import ir.ixtanex.android.utils.MediaDownloader

internal class DownloadClick(private val ctxLocal: Context, private val fullUrl: String): () -> Unit {
    override operator fun invoke() {
        MediaDownloader.download(ctxLocal, fullUrl)
    }
}
