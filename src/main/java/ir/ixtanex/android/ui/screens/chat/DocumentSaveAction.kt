/*
 * Invoked as a no-argument action, it hands ctx, url and fileName to MediaDownloader.download to
 * save the file.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import ir.ixtanex.android.utils.MediaDownloader

/** ذخیره فایل در دانلودها */
internal class DocumentSaveAction(
    private val ctx: Context,
    private val url: String,
    private val fileName: String,
) : () -> Unit {
    override fun invoke() {
        MediaDownloader.download(ctx, url, fileName)
    }
}
