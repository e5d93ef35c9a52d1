package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.Message

// List item key: messages are keyed by their id.
private object MessageIdKey : (Int, Message) -> Any {
    /**
     * Index is ignored; keys must be unique ids, since LazyList throws on duplicate keys.
     */
    override fun invoke(index: Int, message: Message): Any = message.id
}
