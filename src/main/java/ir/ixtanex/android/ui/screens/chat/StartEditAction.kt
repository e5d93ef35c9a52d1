/*
 * Captures one message together with the chat screen's state holders and context, giving a
 * no-argument function that starts editing that message through startEdit.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

internal class StartEditAction(
    private val message: Message,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val ctx: Context,
    private val replyTo: MutableState<Message?>,
    private val editingMessage: MutableState<Message?>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val input: MutableState<String>
) : () -> Unit {
    /**
     * The message goes last, after the state holders, to match startEdit's parameter order; the
     * holders are the same MutableState objects the caller passed in, so startEdit works on that
     * shared state.
     */
    override fun invoke() = startEdit(
        blockedByMe,
        info,
        blockedMe,
        isMuted,
        mutedUntil,
        ctx,
        replyTo,
        editingMessage,
        e2eePayloads,
        input,
        message
    )
}
