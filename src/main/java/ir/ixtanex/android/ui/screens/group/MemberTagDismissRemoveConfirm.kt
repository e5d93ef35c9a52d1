/*
 * Cancel path of the remove dialog: it holds no removal callback, so cancelling only resets the
 * shared flag.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/** Closes the confirmation dialog without removing. */
internal class MemberTagDismissRemoveConfirm(
    private val showRemoveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRemoveConfirm.value = false
    }
}
