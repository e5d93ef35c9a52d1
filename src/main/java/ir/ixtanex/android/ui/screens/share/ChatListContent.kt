/*
 * Fills a lazy list with one ChatItemContent row per entry in chats and passes the shared sending
 * and target states to each row.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatPreview

internal class ChatListContent(private val chats: MutableState<List<ChatPreview>?>, private val sending: MutableState<Boolean>, private val target: MutableState<ChatPreview?>) : (LazyListScope) -> Unit {
    /**
     * Throws if chats is still null, so this must run only after chats has been loaded.
     */
    override fun invoke(listScope: LazyListScope) { listScope.items(chats.value!!.size, itemContent = { ChatItemContent(chats, sending, target)(this, it) }) }
}
