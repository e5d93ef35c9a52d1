/*
 * Change handler that writes every edit of the new-item draft straight into its state.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

private class ChecklistNewTextChange(private val newTextState: MutableState<String>) : (String) -> Unit {
    override fun invoke(newText: String) {
        newTextState.value = newText
    }
}
