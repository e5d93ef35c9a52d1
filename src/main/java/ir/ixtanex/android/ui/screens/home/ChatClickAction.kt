/*
 * Function object that passes the bound chat's id to onChat.
 */
package ir.ixtanex.android.ui.screens.home

internal class ChatClickAction(
    private val onChat: (Long) -> Unit,
    private val chat: ChatItem
) : () -> Unit {
    override fun invoke() {
        onChat(chat.id)
    }
}
