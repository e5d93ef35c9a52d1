/*
 * Sends a poll from the chat screen and shows it in the local message list. Invoking it hides the
 * poll creator, then a coroutine checks whether sending is blocked or muted, raises the sending
 * flag, and calls the repository. On success it builds a Message from the returned JSON and merges
 * it into the sorted list. The caller owns every MutableState, and this class only reads or writes
 * them.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PollPayload
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

// ════════════════════════════════════════════════════════════════════
// SEND POLL
// ════════════════════════════════════════════════════════════════════
internal class PollCreatorCallback(
    private val scope: CoroutineScope,
    private val showPollCreator: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val myId: MutableState<Long>,
    private val messages: MutableState<List<Message>>,
    private val lastId: MutableState<Long>,
    private val pendingScroll: MutableState<Boolean>,
) : (String, List<String>, Boolean, Boolean, Int, String) -> Unit {
    override fun invoke(question: String, options: List<String>, anonymous: Boolean, quiz: Boolean, correct: Int, explanation: String) {
        // Hidden before any check or network call, so the creator closes even when sending is
        // refused or fails.
        showPollCreator.value = false
        scope.launch {
            // A non-null result means sending is not allowed. The coroutine shows that text and
            // returns before the sending flag is raised.
            sendBlockedMessage(blockedByMe, info, blockedMe, isMuted, mutedUntil)?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); return@launch }
            sending.value = true
            try {
                val r = repo.sendPoll(groupId, question, options, anonymous, quiz, correct, explanation)
                // A failed Result shows its message or a fallback toast. On success, a missing or
                // null id becomes 0. A poll that fails to decode leaves poll null. lastId keeps
                // the larger value, so max(7, 0) stays 7. pendingScroll asks the list to scroll.
                r.fold(
                    onSuccess = { json ->
                        val newId = json.get("id")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                        var decodedPoll: PollPayload? = null
                        try { decodedPoll = jsonParser.decodeFromString<PollPayload>(json.getAsJsonObject("poll").toString()) } catch (e: Exception) {}
                        val msg = Message(
                            id = newId, groupId = groupId, userId = myId.value,
                            username = info.value?.username ?: "",
                            content = json.get("content")?.takeUnless { it.isJsonNull }?.asString ?: "",
                            createdAt = nowDbTime(),
                            poll = decodedPoll
                        )
                        messages.value = sortedForChat(messages.value + msg)
                        lastId.value = maxOf(lastId.value, newId)
                        pendingScroll.value = true
                    },
                    onFailure = { Toast.makeText(ctx, it.message ?: "خطا در ارسال", Toast.LENGTH_LONG).show() }
                )
            } catch (e: Exception) { Toast.makeText(ctx, "خطا: ${e.message}", Toast.LENGTH_SHORT).show() }
            finally { sending.value = false }
        }
    }
}
