/*
 * Raises the shared flag that shows the remove dialog; the confirm and dismiss callbacks lower it
 * again.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/** Opens the remove confirmation dialog. */
internal class MemberTagShowRemoveConfirm(
    private val showRemoveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRemoveConfirm.value = true
    }
}
