/*
 * Click action that passes the reaction string held by its ReactionSummary to onReact.
 */
package ir.ixtanex.android.ui.screens.chat

import ir.ixtanex.android.data.model.ReactionSummary

internal class ReactionClick(private val onReact: (String) -> Unit, private val reaction: ReactionSummary): () -> Unit {
    override operator fun invoke() {
        onReact(reaction.reaction)
    }
}
