/*
 * Sends the trimmed draft through onAdd and then clears it; a whitespace-only draft is ignored and
 * kept.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

private class ChecklistAddAction(private val onAdd: (String) -> Unit, private val newTextState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val text = newTextState.value.trim()
        if (text.isNotEmpty()) { onAdd(text); newTextState.value = "" }
    }
}
