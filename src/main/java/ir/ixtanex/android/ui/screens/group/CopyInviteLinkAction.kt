package ir.ixtanex.android.ui.screens.group

import androidx.compose.ui.text.AnnotatedString

private class CopyInviteLinkAction(
    private val clipboard: androidx.compose.ui.platform.ClipboardManager,
    private val ctx: android.content.Context,
    private val inviteLink: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Precondition: inviteLink must already be set; a null value throws NullPointerException
        // here.
        val link = inviteLink.value!!
        clipboard.setText(AnnotatedString(link))
        android.widget.Toast
            .makeText(
                ctx,
                "\u06a9\u067e\u06cc \u0634\u062f",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
    }
}
