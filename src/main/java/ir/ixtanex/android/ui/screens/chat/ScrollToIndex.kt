/*
 * Animates a lazy list to an item and swallows any exception, including cancellation of the
 * caller.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToIndex(listState: LazyListState, index: Int) {
    try {
        listState.animateScrollToItem(index)
    } catch (_: Exception) {}
}
