/*
 * Appends one empty item, assigning a new list so the state sees a change.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

private class ChecklistAddItemAction(
    private val itemsState: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() { itemsState.value = itemsState.value + "" }
}
