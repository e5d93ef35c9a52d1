/*
 * Click action that reports the message's userId to onUserClick when invoked.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.Message

internal class UserClick(private val onUserClick: (Long) -> Unit, private val message: Message): () -> Unit {
    override operator fun invoke() {
        onUserClick(message.userId)
    }
}
