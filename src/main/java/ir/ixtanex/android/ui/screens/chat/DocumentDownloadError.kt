/*
 * Resets the downloading flag to false, then shows a short toast that includes the exception
 * message.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun showDocumentDownloadError(
    ctx: Context,
    e: Exception,
    isDownloading: MutableState<Boolean>,
) {
    isDownloading.value = false
    Toast.makeText(ctx, "خطا در دانلود: ${e.message}", Toast.LENGTH_SHORT).show()
}
