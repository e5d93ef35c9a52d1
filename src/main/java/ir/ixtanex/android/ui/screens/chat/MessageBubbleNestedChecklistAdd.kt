/*
 * Builds an add handler that tags new text with the nested checklist's id rather than the
 * message's.
 */
package ir.ixtanex.android.ui.screens.chat

internal fun MessageBubbleNestedChecklistAdd(
    checklist: ir.ixtanex.android.data.model.ChecklistPayload,
    onChecklistAdd: ((Long, String) -> Unit)?
): (String) -> Unit = { text: String -> onChecklistAdd?.invoke(checklist.id, text) }
