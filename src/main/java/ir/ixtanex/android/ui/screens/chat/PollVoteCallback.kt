/*
 * Returns a no-argument click handler that captures the option index, for example 2.
 */
package ir.ixtanex.android.ui.screens.chat

internal fun PollVoteCallback(onVote: (Int) -> Unit, index: Int) = { onVote(index) }
