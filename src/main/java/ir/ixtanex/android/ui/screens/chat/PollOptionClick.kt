/*
 * Option click action that reports the poll id and the chosen option to onVotePoll, if one is set.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.PollPayload

internal class PollOptionClick(private val onVotePoll: ((Long, Int) -> Unit)?, private val poll: PollPayload): (Int) -> Unit {
    override operator fun invoke(option: Int) {
        onVotePoll?.invoke(poll.id, option)
    }
}
