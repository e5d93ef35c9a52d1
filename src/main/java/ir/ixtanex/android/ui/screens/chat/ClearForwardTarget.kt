/*
 * Resets the shared forwardTarget holder to null; forwardMessagesJob does the same once a forward
 * finishes.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class ClearForwardTarget(
    private val forwardTarget: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        forwardTarget.value = null
    }
}
