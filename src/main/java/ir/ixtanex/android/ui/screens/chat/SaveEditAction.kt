/*
 * Packages the save-edit step as a no-argument function value, so the chat screen can pass it as a
 * click callback. It holds the screen's MutableState objects themselves, not their values, so each
 * call works on whatever they hold at that moment, and it keeps no state of its own.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

/** Click action that saves the edit of the message being edited. */
internal class SaveEditAction(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val editingMessage: MutableState<Message?>,
    private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    private val e2eeError: MutableState<String?>,
    private val input: MutableState<String>,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val messages: MutableState<List<Message>>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
) : () -> Unit {
    /**
     * Takes no argument and passes every held dependency to saveEdit in constructor order. Any
     * check or coroutine launch happens inside that function, not here.
     */
    override fun invoke() {
        saveEdit(
            ctx,
            scope,
            editingMessage,
            e2eeState,
            e2eeError,
            input,
            blockedByMe,
            info,
            blockedMe,
            isMuted,
            mutedUntil,
            messages,
            repo,
            groupId,
            e2eePayloads,
        )
    }
}
