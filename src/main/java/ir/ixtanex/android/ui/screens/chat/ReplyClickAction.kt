/*
 * Binds one message so a reply action can be invoked with no arguments. Invoking it passes that
 * message to startReply together with the shared edit, input, block, mute and reply-target states
 * and the context, in the order startReply takes them.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message

internal class ReplyClickAction(
    private val message: Message,
    private val editingMessage: MutableState<Message?>,
    private val input: MutableState<String>,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val ctx: Context,
    private val replyTo: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        startReply(editingMessage, input, blockedByMe, info, blockedMe, isMuted, mutedUntil, ctx, replyTo, message)
    }
}
