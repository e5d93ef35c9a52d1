/*
 * Click handler that passes the captured checklist item's id to onDelete.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.ChecklistItem

private class ChecklistDeleteAction(private val onDelete: (Long) -> Unit, private val item: ChecklistItem) : () -> Unit {
    override fun invoke() {
        onDelete(item.id)
    }
}
