package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.ChatPreview

/** کلید هر چت در فهرست */
internal object ForwardPickerChatId : (ChatPreview) -> Long {
    /**
     * Serves as the list key, so chat ids must be unique.
     */
    override fun invoke(chat: ChatPreview): Long = chat.id
}
