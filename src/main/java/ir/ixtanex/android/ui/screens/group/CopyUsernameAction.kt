/*
 * Click handlers that copy a group username to the clipboard with an "@" prefix and show a short
 * toast. UsernameRowClickAction also decides whether a row click opens the username editor or just
 * copies the name. Editing works by writing to MutableState holders that the caller owns and that
 * drive the dialog.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.GroupPreviewInfo

internal class CopyUsernameAction(
    private val clipboard: ClipboardManager,
    private val info: GroupPreviewInfo,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Any exception from the clipboard or toast is caught and dropped, so a click never
        // crashes the screen.
        try {
            clipboard.setText(AnnotatedString("@${info.username}"))
            Toast.makeText(ctx, "کپی شد", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {}
    }
}

internal class UsernameRowClickAction(
    private val canEditUsername: Boolean,
    private val info: ChatInfo,
    private val groupUsername: String?,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val usernameDraft: MutableState<String>,
    private val usernameError: MutableState<String?>,
    private val showUsernameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Editing wins over copying. When editing is not allowed and groupUsername is null, the
        // click does nothing.
        if (canEditUsername) {
            // The draft is seeded from info.groupUsername, not from the groupUsername parameter.
            // Null becomes an empty field.
            usernameDraft.value = info.groupUsername ?: ""
            usernameError.value = null
            // The dialog is shown last, so it opens with the fresh draft and a cleared error.
            showUsernameDialog.value = true
        } else if (groupUsername != null) {
            // Clipboard or toast failures are ignored
            try {
                clipboard.setText(AnnotatedString("@" + groupUsername))
                Toast
                    .makeText(
                        ctx,
                        "\u06a9\u067e\u06cc \u0634\u062f",
                        Toast.LENGTH_SHORT,
                    ).show()
            } catch (e: Exception) {
            }
        }
    }
}
