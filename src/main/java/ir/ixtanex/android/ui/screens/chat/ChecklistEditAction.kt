/*
 * Passes the captured item's id to onEdit, and does nothing when onEdit is null.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.ChecklistItem

private class ChecklistEditAction(private val onEdit: ((Long) -> Unit)?, private val item: ChecklistItem) : () -> Unit {
    override fun invoke() {
        onEdit?.invoke(item.id)
    }
}
