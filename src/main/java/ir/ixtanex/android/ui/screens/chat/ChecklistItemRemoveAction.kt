/*
 * Removes the item at a fixed index by copying the list and assigning the copy back to the state.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

private class ChecklistItemRemoveAction(
    private val itemsState: MutableState<List<String>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // removeAt throws if index is out of range, such as index 3 in a three-item list.
        val list = itemsState.value.toMutableList(); list.removeAt(index); itemsState.value = list
    }
}
