/*
 * Click action that passes the poll's id to onClosePoll, and does nothing when onClosePoll is
 * null.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.PollPayload

internal class PollCloseClick(private val onClosePoll: ((Long) -> Unit)?, private val poll: PollPayload): () -> Unit {
    override operator fun invoke() {
        onClosePoll?.invoke(poll.id)
    }
}
