/*
 * Wraps onOpenChat as a function object, passing each chat id straight through.
 */
package ir.ixtanex.android.ui.screens.chat

class OpenChatCallback(
    private val onOpenChat: (Long) -> Unit
) : (Long) -> Unit {

    override fun invoke(chatId: Long) {
        onOpenChat(chatId)
    }
}
