/*
 * Renders one row of the chat picker. It takes the chat at the given index from chats, shows its
 * name and kind labels, and stores that chat into target when the row is clicked. Clicks are
 * disabled while sending is true.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ir.ixtanex.android.data.model.ChatPreview

internal class ChatItemContent(private val chats: MutableState<List<ChatPreview>?>, private val sending: MutableState<Boolean>, private val target: MutableState<ChatPreview?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Requires chats to be non-null and the index to be in range. ChatListContent sizes the
        // list from this same state, so its indices line up.
        val preview = chats.value!![index]
        ListItem(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(
                    enabled = !sending.value,
                    onClick = remember(preview) { SelectChatAction(preview, target) }
                ),
            headlineContent = { ChatNameLabel(preview)() },
            supportingContent = { ChatKindLabel(preview)() }
        )
    }
}
