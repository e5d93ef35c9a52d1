package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

/** Click handler that opens the attach sheet. */
internal class AttachSheetOpenAction(
    private val showAttachSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only opens the sheet; this never sets the flag back to false.
        showAttachSheet.value = true
    }
}
