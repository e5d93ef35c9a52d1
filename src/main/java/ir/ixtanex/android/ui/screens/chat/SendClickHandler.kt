/*
 * Turns a send-button click into a send of the current input text, run as a coroutine in the
 * supplied scope. The handler itself only rejects blank input and snapshots the text. All other
 * work, including any use of the reply, pending, sending and error states, is left to doSend,
 * which receives every held state object.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler of the send button: sends the typed text. */
internal class SendClickHandler(
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val ctx: Context,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    private val e2eeError: MutableState<String?>,
    private val replyTo: MutableState<Message?>,
    private val myId: MutableState<Long>,
    private val messages: MutableState<List<Message>>,
    private val pendingIds: MutableState<Set<Long>>,
    private val pendingScroll: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val lastId: MutableState<Long>,
    private val errorReport: MutableState<ErrorReportState?>,
) : () -> Unit {
    override fun invoke() {
        // isBlank treats empty and whitespace-only text alike, so an input of three spaces returns
        // here and launches no coroutine.
        if (input.value.isBlank()) return
        // Reads the text once before launching, so the coroutine sends what was typed at the click
        // even if input changes before doSend runs.
        val s = input.value
        // launch returns at once, so invoke finishes before the send does, and an exception inside
        // doSend does not reach the caller of invoke.
        scope.launch {
            doSend(
                ctx,
                repo,
                groupId,
                blockedByMe,
                info,
                blockedMe,
                isMuted,
                mutedUntil,
                e2eeState,
                e2eeError,
                replyTo,
                myId,
                messages,
                pendingIds,
                pendingScroll,
                input,
                sending,
                e2eePayloads,
                lastId,
                errorReport,
                s,
            )
        }
    }
}
