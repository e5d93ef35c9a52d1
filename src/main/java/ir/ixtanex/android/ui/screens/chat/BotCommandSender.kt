/*
 * BotCommandSender implements () -> Unit, so an instance can be passed wherever a no-argument
 * click handler is expected. When invoked, it closes the command menu right away and then launches
 * a coroutine in the given scope that calls doSend. The MutableState holders belong to the chat
 * screen, so any changes doSend makes to them show up there.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.BotCommand
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the command menu and sends the chosen bot command as "/command".
    internal class BotCommandSender(
        private val scope: CoroutineScope,
        private val cmdMenuExpanded: MutableState<Boolean>,
        private val command: BotCommand,
        private val context: Context,
        private val repository: IxtanexRepository,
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
    ) : () -> Unit {
        /**
         * Returns as soon as the coroutine is launched, without waiting for the send to finish.
         */
        override fun invoke() {
            // The menu is closed before the launch, so it hides at once, whatever doSend later
            // does.
            cmdMenuExpanded.value = false
            scope.launch {
                // Arguments are passed by position and must follow doSend's parameter order; the
                // text is the command name with a leading slash, so "start" is sent as "/start".
                doSend(
                    context, repository, groupId, blockedByMe, info, blockedMe,
                    isMuted, mutedUntil, e2eeState, e2eeError, replyTo, myId,
                    messages, pendingIds, pendingScroll, input, sending,
                    e2eePayloads, lastId, errorReport,
                    "/" + command.command
                )
            }
        }
    }
