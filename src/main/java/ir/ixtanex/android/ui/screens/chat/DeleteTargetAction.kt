/*
 * Captures one message and the delete-target state so a no-argument call hands both to
 * setDeleteTarget.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class DeleteTargetAction(
    private val message: Message,
    private val deleteTarget: MutableState<Message?>
) : () -> Unit {
    override fun invoke() = setDeleteTarget(deleteTarget, message)
}
