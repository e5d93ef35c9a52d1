/*
 * Dismisses the delete confirmation, but ignores the request while deleteBusy is true, so a
 * running deletion keeps its dialog open.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class DismissDeleteConfirmAction(
    private val deleteBusy: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!deleteBusy.value) showDeleteConfirm.value = false
    }


}
