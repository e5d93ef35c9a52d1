/*
 * Captures one message and the forward-target state, so calling it with no arguments passes both
 * to setForwardTarget.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class ForwardTargetAction(
    private val message: Message,
    private val forwardTarget: MutableState<Message?>
) : () -> Unit {
    override fun invoke() = setForwardTarget(forwardTarget, message)
}
