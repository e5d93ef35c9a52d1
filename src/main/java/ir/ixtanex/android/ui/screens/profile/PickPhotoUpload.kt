/*
 * Copies a picked image into the app cache, uploads it through the repository and reloads the
 * account info, with uploadingPhoto true for the whole attempt. Any exception, including a null
 * upload result, shows the failure toast instead.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.AccountInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import java.io.File

internal suspend fun uploadPhoto(
    ctx: Context,
    uri: Uri,
    repo: IxtanexRepository,
    uploadingPhoto: MutableState<Boolean>,
    info: MutableState<AccountInfo?>
) {
    uploadingPhoto.value = true
    try {
        // A fixed file name means each upload overwrites the same cache file.
        val file = File(ctx.cacheDir, "profile.jpg")
        // A missing input stream fails the upload, so no earlier cached copy is sent.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { output -> input.copyTo(output) }
        } ?: throw java.io.IOException("no stream for $uri")
        repo.uploadProfilePhoto(file) ?: throw java.io.IOException("upload failed")
        // Delete errors are swallowed so cleanup cannot turn a finished upload into a failure.
        try { file.delete() } catch (_: Exception) {}
        // If this reload throws, the failure toast appears even though the upload succeeded.
        info.value = repo.getAccountInfo()
        Toast.makeText(ctx, "عکس پروفایل به‌روزرسانی شد", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        Toast.makeText(ctx, "خطا در آپلود عکس", Toast.LENGTH_SHORT).show()
    } finally { uploadingPhoto.value = false }
}
