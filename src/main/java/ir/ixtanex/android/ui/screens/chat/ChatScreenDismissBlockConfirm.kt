/*
 * Hides the block confirmation only when no block request is pending; while busy, dismiss attempts
 * are ignored.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenDismissBlockConfirm(
    private val blockBusy: MutableState<Boolean>,
    private val showBlockConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!blockBusy.value) {
            showBlockConfirm.value = false
        }
    }
}
