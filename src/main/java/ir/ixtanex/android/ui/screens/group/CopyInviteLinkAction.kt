/*
 * Action that copies the current invite link to the clipboard as an AnnotatedString and then shows
 * a short confirmation toast.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

private class CopyInviteLinkAction(
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val inviteLink: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The non-null assertion throws if this runs before InviteLinkFetcher has stored a link,
        // so it may only be offered once inviteLink is non-null.
        val link = inviteLink.value!!
        clipboard.setText(AnnotatedString(link))
        // The toast is shown only after the clipboard write returns.
        Toast
            .makeText(
                ctx,
                "\u06a9\u067e\u06cc \u0634\u062f",
                Toast.LENGTH_SHORT,
            ).show()
    }
}
