/*
 * A no-argument callback object that hands the editing-message state and the input state to
 * cancelEdit.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class CancelEditAction(
    private val editingMessage: MutableState<Message?>,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        cancelEdit(editingMessage, input)
    }
}
