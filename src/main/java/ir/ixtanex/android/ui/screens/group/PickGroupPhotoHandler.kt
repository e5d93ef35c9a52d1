/*
 * Handles a picked photo by launching a coroutine in the given scope. The coroutine copies the
 * content into a cache file, uploads it through the repository, shows a toast with the result and,
 * on success, reloads chat info into the shared state. Any exception from these steps is caught
 * and shown as a toast with its message.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PickGroupPhotoHandler(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val chatInfo: MutableState<ChatInfo?>
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null Uri returns at once, with no coroutine and no toast.
        if (uri == null) {
            return
        }
        scope.launch {
            try {
                // The millisecond timestamp in the name gives each pick its own cache file.
                val out = File(ctx.cacheDir, "grp_" + System.currentTimeMillis() + ".jpg")
                // Copy the picked image into a cache file before uploading it
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(out).use { output ->
                        input.copyTo(output)
                    }
                }
                val url = repo.uploadGroupPhoto(groupId, out)
                // A null URL counts as a failed upload, and chat info is left unchanged.
                if (url == null) {
                    Toast.makeText(ctx, "آپلود ناموفق", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx, "عکس گروه به\u200cروزرسانی شد", Toast.LENGTH_SHORT).show()
                    // Chat info is fetched again from the repository rather than patched in place.
                    chatInfo.value = repo.getChatInfo(groupId)
                }
                // Deletion runs after both outcomes, but it is skipped when an earlier exception
                // jumps to the outer catch.
                try {
                    out.delete()
                } catch (e: Exception) {
                    // A leftover cache file is harmless
                }
            } catch (e: Exception) {
                Toast.makeText(ctx, "خطا: " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
