/*
 * Replaces one item's text by copying the list, setting that index and assigning the copy back.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

private class ChecklistItemTextChange(
    private val itemsState: MutableState<List<String>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(newText: String) {
        // Assigning a new list, not editing in place, is what lets the state register the change;
        // an out-of-range index throws.
        val list = itemsState.value.toMutableList(); list[index] = newText; itemsState.value = list
    }
}
