/*
 * Builds an edit handler that sends this message's id together with the chosen item id.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.Message

internal fun MessageBubbleChecklistEdit(
    message: Message,
    onChecklistEdit: ((Long, Long) -> Unit)?
): (Long) -> Unit = { itemId: Long -> onChecklistEdit?.invoke(message.id, itemId) }
