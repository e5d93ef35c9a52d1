/*
 * Builds a click handler that reports the id this message replies to.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.Message

internal fun MessageBubbleReplyClick(message: Message, onReplyClick: ((Long) -> Unit)?): () -> Unit = {
    onReplyClick?.invoke(message.replyTo)
}
