/*
 * Supplies the body of a lazy list. Each filtered chat becomes a row keyed by its id, followed by
 * an indented, faint divider. Tapping a row passes that chat's id to the callback.
 */
package ir.ixtanex.android.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatListContent(
    private val filtered: List<ChatItem>,
    private val onChat: (Long) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Keying by id keeps item state attached to each chat when the filtered list changes
        // order. Ids must be unique, because the lazy list throws on duplicate keys.
        listScope.itemsIndexed(items = filtered, key = { _, chat -> chat.id }) { _,
                                                                                 chat ->
            val handleOnChat = remember(onChat, chat) {
                { onChat(chat.id) }
            }
            ChatRow(chat, handleOnChat)
            HorizontalDivider(
                modifier = Modifier.padding(start = 76.dp, end = 16.dp),
                thickness = 0.6.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(
                    alpha = 0.35f
                )
            )
        }
    }
}
