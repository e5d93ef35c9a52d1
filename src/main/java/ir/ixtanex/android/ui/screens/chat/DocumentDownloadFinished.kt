/*
 * Marks a document download as finished by clearing the downloading flag, storing the file and
 * setting progress to 1f.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File

internal fun finishDocumentDownload(
    ctx: Context,
    file: File,
    isVideo: Boolean,
    isAudio: Boolean,
    isDownloading: MutableState<Boolean>,
    downloadedFile: MutableState<File?>,
    progress: MutableState<Float>,
) {
    isDownloading.value = false
    downloadedFile.value = file
    progress.value = 1f
    // Only files that are neither video nor audio are opened at once; media files just get a short
    // toast.
    if (!isVideo && !isAudio) {
        openDocumentFile(ctx, file)
    } else {
        Toast.makeText(ctx, "دانلود کامل شد", Toast.LENGTH_SHORT).show()
    }
}
