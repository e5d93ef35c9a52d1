/*
 * Builds every ChatInputBar callback from the chat screen's MutableState holders. Text edits
 * update input and may fire one typing request at a time. Send runs doSend in a coroutine on
 * scope, while edit, voice clip and paste call their helpers directly. Voice recording starts only
 * when the same block, active and indefinite-mute checks pass. The toggle lambdas are remembered
 * and read state only when tapped.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.chrisbanes.haze.HazeState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.ReplyKeyboard
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wires the chat input bar to the screen's shared state. The send, edit, voice and paste actions
 * each pass the same block and mute flags on to the helpers they call.
 */
@Composable
internal fun ChatScreenBarContent(
    chatHazeState: HazeState, showCmdButton: Boolean,
    voice: VoiceRecorder,
    input: MutableState<String>,
    scope: CoroutineScope,
    isTyping: MutableState<Boolean>,
    repo: IxtanexRepository,
    groupId: Long,
    sending: MutableState<Boolean>,
    editingMessage: MutableState<Message?>,
    currentKeyboard: MutableState<ReplyKeyboard?>,
    keyboardVisible: MutableState<Boolean>,
    cmdMenuExpanded: MutableState<Boolean>,
    ctx: Context,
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
    e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    lastId: MutableState<Long>,
    errorReport: MutableState<ErrorReportState?>,
    showSched: MutableState<Boolean>,
    showAttachSheet: MutableState<Boolean>,
    pendingAttachment: MutableState<PendingAttachment?>,
) {
    // remember has no keys, so this lambda is built once for the composable's lifetime. It
    // captures the holder and not a value, so each tap flips whatever keyboardVisible holds at
    // that moment.
    val onToggleKeyboard: () -> Unit = remember { { keyboardVisible.value = !keyboardVisible.value } }
    val onToggleCmdMenu: () -> Unit = remember { { cmdMenuExpanded.value = !cmdMenuExpanded.value } }
    // The schedule sheet opens only for text that has a non-whitespace character. For example,
    // input "   " leaves showSched false and the tap does nothing.
    val onSchedule: () -> Unit = remember { { if (input.value.isNotBlank()) showSched.value = true } }
    val onAttachClick: () -> Unit = remember { { showAttachSheet.value = true } }
    ChatInputBar(
        chatHazeState,
        input.value,
        { text ->
            input.value = text
            // Typing indicator is sent once until the request finishes
            if (!isTyping.value && text.isNotEmpty()) {
                // The flag is set right away, before the coroutine runs. Keystrokes that arrive
                // while the request is in flight see true and skip launching another one.
                isTyping.value = true
                // Each keystroke writes input at once, but the network call runs in the background
                // so typing is never held up.
                scope.launch {
                    try {
                        repo.updateTyping(groupId, true)
                    } finally {
                        // Runs even if updateTyping throws or is cancelled. Otherwise the flag would
                        // stay true and typing would never be sent again.
                        isTyping.value = false
                    }
                }
            }
        },
        sending.value,
        editingMessage.value != null,
        currentKeyboard.value != null,
        keyboardVisible.value,
        onToggleKeyboard,
        showCmdButton,
        cmdMenuExpanded.value,
        onToggleCmdMenu,
        voice,
        {
            // doSend is a suspend call, so it runs in a coroutine on the screen's scope rather
            // than in the click handler.
            scope.launch {
                // This reads the text once and passes it alongside the input holder itself, so
                // doSend gets both a fixed copy and the live state.
                val text = input.value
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
                    text
                )
            }
        },
        {
            // saveEdit is called directly and is given scope, so any background work it needs is
            // started inside the helper.
            saveEdit(
                ctx, scope, editingMessage, e2eeState, e2eeError, input,
                blockedByMe, info, blockedMe, isMuted, mutedUntil,
                messages, repo, groupId, e2eePayloads
            )
        },
        onSchedule,
        {
            if (!blockedByMe.value && info.value?.isActive != false && !blockedMe.value && !(isMuted.value && mutedUntil.value == null)) {
                // A false result from voice.start() is shown to the user as missing microphone
                // permission.
                if (!voice.start()) {
                    // A short Toast is shown and no recording state is changed.
                    Toast.makeText(ctx, "Microphone permission needed", Toast.LENGTH_SHORT).show()
                }
            }
        },
        onAttachClick,
        { file ->
            sendVoiceClip(
                scope, ctx, repo, groupId,
                blockedByMe, info, blockedMe, isMuted, mutedUntil,
                e2eeState, e2eeError, sending, replyTo, messages,
                myId, lastId, pendingScroll, file
            )
        },
        {
            // The paste helper gets the same block and mute holders plus the pendingAttachment
            // holder, which the preview callbacks later send or clear.
            pasteClipboardAttachment(ctx, blockedByMe, info, blockedMe, isMuted, mutedUntil, pendingAttachment)
        }
    )
}
