package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Binds the message so an emoji picker can call it with only the chosen emoji. Sending is left to
 * sendReaction.
 */
internal class ReactionSelectedAction(
    private val message: Message,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<Message>>,
    private val repo: IxtanexRepository,
    private val ctx: Context,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        sendReaction(scope, messages, repo, ctx, message, emoji)
    }
}
