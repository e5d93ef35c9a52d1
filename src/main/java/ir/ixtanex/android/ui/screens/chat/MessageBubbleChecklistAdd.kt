/*
 * Builds a one-argument add handler that tags each new checklist text with this message's id.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.Message

internal fun MessageBubbleChecklistAdd(
    message: Message,
    onChecklistAdd: ((Long, String) -> Unit)?
): (String) -> Unit = { text: String -> onChecklistAdd?.invoke(message.id, text) }
