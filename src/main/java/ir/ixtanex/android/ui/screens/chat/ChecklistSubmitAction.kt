/*
 * Sends a new checklist. Items are trimmed and blank ones dropped, and onSend runs only when the
 * title is nonblank and at least one item remains.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChecklistSubmitAction(private val onSend: (String, List<String>) -> Unit, private val itemsState: MutableState<List<String>>, private val titleState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val clean = itemsState.value.map { it.trim() }.filter { it.isNotEmpty() }
        // Only the first 30 cleaned items are sent, so 35 entries with 2 blanks send 30.
        if (titleState.value.trim().isNotEmpty() && clean.isNotEmpty()) onSend(titleState.value.trim(), clean.take(30))
    }
}
