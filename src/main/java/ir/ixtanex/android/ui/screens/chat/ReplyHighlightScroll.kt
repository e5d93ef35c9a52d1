/*
 * Scrolls the chat list to the message a reply points to and briefly highlights it, or shows a
 * toast when that message is not in the current list.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import kotlinx.coroutines.delay

suspend fun scrollToReplyAndHighlight(
    listState: LazyListState,
    replyId: Long,
    ctx: Context,
    messagesState: MutableState<List<Message>>,
    highlightedIdState: MutableState<Long?>
) {
    // The list is laid out newest-first, so search the reversed messages
    val reversed = messagesState.value.reversed()
    // idx is the position in the reversed order. For example, with messages [a, b, c] and a
    // replyId of a, reversed is [c, b, a] and idx is 2.
    val idx = reversed.indexOfFirst { m -> m.id == replyId }
    if (idx < 0) {
        Toast.makeText(ctx, "\u067e\u06cc\u0627\u0645 \u0627\u0635\u0644\u06cc \u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_SHORT).show()
        return
    }
    // An exception from the scroll is ignored, and the highlight is still set.
    try { listState.animateScrollToItem(idx) } catch (_: Exception) {}
    highlightedIdState.value = replyId
    // The highlight stays for 1600 ms and is then cleared.
    delay(1600)
    highlightedIdState.value = null
}
