/*
 * Sends a reply-keyboard button's text through doSend, the same path typed text takes, using the
 * screen's shared state. When that send returns, it removes the keyboard if the keyboard is marked
 * one-time. It is a suspend function, so callers must run it in a coroutine.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.KeyboardButton
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.ReplyKeyboard
import ir.ixtanex.android.data.repository.IxtanexRepository

/**
 * Handles a reply-keyboard button tap.
 */
internal suspend fun KeyboardButtonSend(
    button: KeyboardButton,
    currentKeyboardState: MutableState<ReplyKeyboard?>,
    ctx: Context,
    repo: IxtanexRepository,
    groupId: Long,
    blockedByMe: MutableState<Boolean>,
    info: MutableState<ChatInfo?>,
    blockedMe: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    mutedUntil: MutableState<String?>,
    e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    e2eeError: MutableState<String?>,
    replyTo: MutableState<Message?>,
    myId: MutableState<Long>,
    messages: MutableState<List<Message>>,
    pendingIds: MutableState<Set<Long>>,
    pendingScroll: MutableState<Boolean>,
    inputText: MutableState<String>,
    sending: MutableState<Boolean>,
    e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    lastId: MutableState<Long>,
    errorReport: MutableState<ErrorReportState?>,
    keyboardVisibleState: MutableState<Boolean>,
) {
    // The keyboard is read before doSend suspends. The one-time check therefore uses the keyboard
    // that was showing at the tap, even if currentKeyboardState changes during the send.
    val currentKeyboard = currentKeyboardState.value
    // Send the button's text as a message
    doSend(
        ctx, repo, groupId,
        blockedByMe, info, blockedMe, isMuted, mutedUntil,
        e2eeState, e2eeError, replyTo,
        myId, messages, pendingIds, pendingScroll,
        inputText, sending, e2eePayloads, lastId, errorReport,
        button.text
    )

    // Hide keyboard if one-time
    if (currentKeyboard?.oneTime == true) {
        // Only oneTime == true reaches here, so a null or false flag keeps the keyboard. Clearing
        // the keyboard also makes ChatScreenBarContent report that no keyboard is present.
        currentKeyboardState.value = null
        // The visibility flag is reset too, so a later keyboard does not start out already
        // expanded.
        keyboardVisibleState.value = false
    }
}
