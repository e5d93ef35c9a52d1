/*
 * Bundles one reply keyboard button and the chat screen's state holders into a no-argument
 * callback that a keyboard row can use as its click handler. Each call starts a coroutine in the
 * given scope and passes every held object, in a fixed order, to KeyboardButtonSend. The class
 * keeps no state of its own. Because the MutableState objects are shared by reference, any change
 * KeyboardButtonSend makes through them is seen by the composable that created them.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.KeyboardButton
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.ReplyKeyboard
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles a tap on a reply keyboard button by sending it in a new coroutine.
internal class KeyboardButtonAction(
    private val scope: CoroutineScope,
    private val button: KeyboardButton,
    private val currentKeyboard: MutableState<ReplyKeyboard?>,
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
    private val input: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val lastId: MutableState<Long>,
    private val errorReport: MutableState<ErrorReportState?>,
    private val keyboardVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * launch returns a Job, and the trailing empty let turns the expression into Unit so invoke
     * matches the () -> Unit type. As a result, callers get no handle to cancel or await the send.
     */
    override fun invoke() = scope.launch {
        KeyboardButtonSend(
            button,
            currentKeyboard,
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
            keyboardVisible
        )
    }.let { }
}
