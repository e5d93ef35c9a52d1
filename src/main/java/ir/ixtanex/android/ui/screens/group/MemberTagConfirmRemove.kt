/*
 * Confirm action of the remove dialog, sharing the showRemoveConfirm flag with the show and
 * dismiss callbacks.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/** Closes the confirmation, then runs the removal. */
internal class MemberTagConfirmRemove(
    private val onRemove: () -> Unit,
    private val showRemoveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hidden first, so the dialog is closed even if onRemove throws.
        showRemoveConfirm.value = false
        onRemove()
    }
}
