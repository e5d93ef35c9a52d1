package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ir.ixtanex.android.data.model.GroupPreviewInfo

internal class CopyUsernameAction(
    private val clipboard: ClipboardManager,
    private val info: GroupPreviewInfo,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Any exception from setting the clipboard or showing the toast is swallowed, so a failed
        // copy shows no message.
        try {
            clipboard.setText(AnnotatedString("@${info.username}"))
            Toast.makeText(ctx, "کپی شد", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {}
    }
}
