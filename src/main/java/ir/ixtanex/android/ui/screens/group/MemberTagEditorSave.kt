/*
 * Saves the member tag editor as a suspend action: it reads name, color, picked photo URI and
 * remove-photo flag from shared Compose states, copies any picked image into the cache directory,
 * then calls onSave. On any exception it sets saving to false and shows a short toast; saving is
 * cleared only on that failure path.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

// ── Member tag editor save ────────────────────────────────────────────────────

internal class MemberTagEditorSave(
    private val onSave: (name: String, color: String, photoFile: File?, removePhoto: Boolean) -> Unit,
    private val ctx: Context,
    private val photoUri: MutableState<Uri?>,
    private val name: MutableState<String>,
    private val color: MutableState<String>,
    private val removePhoto: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var photoFile: File? = null
        try {
            val uri = MemberTagEditorPhotoUri(photoUri)
            if (uri != null) {
                // Copy the picked image into the cache so it can be uploaded as a file
                val file = File(ctx.cacheDir, "tag_" + System.currentTimeMillis() + ".jpg")
                // If openInputStream returns null, nothing is copied and the file never exists, so
                // photoFile stays null.
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
                // An empty or uncreated file is not passed on, so the save proceeds without a
                // photo.
                if (file.exists() && file.length() > 0L) photoFile = file
            }
            // removePhoto is sent as true only when no new photo was copied; with a picked image
            // it becomes false.
            onSave(
                name.value.trim(),
                color.value,
                photoFile,
                removePhoto.value && photoFile == null
            )
        } catch (e: Exception) {
            saving.value = false
            Toast.makeText(ctx, "خطا: " + e.message, Toast.LENGTH_SHORT).show()
        }
    }
}

private fun MemberTagEditorPhotoUri(photoUri: MutableState<Uri?>) = photoUri.value
