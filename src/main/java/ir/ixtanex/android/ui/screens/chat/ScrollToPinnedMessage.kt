/*
 * Finds the pinned message and scrolls to it in a new coroutine. If it is not in the list, nothing
 * happens.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PinnedMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun scrollToPinnedMessage(scope: CoroutineScope,
    messages: MutableState<List<Message>>, pin: PinnedMessage,
    listState: LazyListState,
) {
    val lst = messages.value.reversed()
    // The index is counted in reversed order: with messages [a, b, c] and the pin on c, idx is 0.
    val idx = lst.indexOfFirst { it.id == pin.id }
    if (idx >= 0) scope.launch { scrollToIndex(listState, idx) }
}
