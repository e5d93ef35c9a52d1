package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls to a message and highlights it, as a `(Long) -> Unit` so it can
// be passed wherever a message-id callback is expected.
//
// Invoking it launches a coroutine on the chat screen's scope that runs
// `scrollToReplyAndHighlight` for the given message id.
internal class ChatScreenHighlightHandler(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val ctx: Context,
    private val messages: MutableState<List<Message>>,
    private val highlightedId: MutableState<Long?>,
) : (Long) -> Unit {
    /**
     * Each call launches a separate coroutine and nothing cancels an earlier one, so rapid
     * repeated calls can run several highlights at the same time. invoke itself returns at once.
     */
    override fun invoke(id: Long) {
        scope.launch {
            scrollToReplyAndHighlight(listState, id, ctx, messages, highlightedId)
        }
    }
}
