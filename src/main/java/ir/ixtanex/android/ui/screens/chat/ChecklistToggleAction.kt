/*
 * Passes the captured checklist item's id to onToggle each time it is invoked.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.ChecklistItem

private class ChecklistToggleAction(private val onToggle: (Long) -> Unit, private val item: ChecklistItem) : () -> Unit {
    override fun invoke() {
        onToggle(item.id)
    }
}
