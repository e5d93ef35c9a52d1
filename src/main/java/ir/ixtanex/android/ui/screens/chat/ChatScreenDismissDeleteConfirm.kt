/*
 * Hides the delete confirmation only when no delete request is pending, so the dialog cannot
 * vanish mid-request.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenDismissDeleteConfirm(
    private val deleteBusy: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!deleteBusy.value) {
            showDeleteConfirm.value = false
        }
    }
}
