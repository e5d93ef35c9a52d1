package ir.ixtanex.android.ui.screens.chat

import android.widget.Toast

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
    private val showPollCreator: androidx.compose.runtime.MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: android.content.Context,
    private val blockedByMe: androidx.compose.runtime.MutableState<Boolean>,
    private val info: androidx.compose.runtime.MutableState<ChatInfo?>,
    private val blockedMe: androidx.compose.runtime.MutableState<Boolean>,
    private val isMuted: androidx.compose.runtime.MutableState<Boolean>,
    private val mutedUntil: androidx.compose.runtime.MutableState<String?>,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val myId: androidx.compose.runtime.MutableState<Long>,
    private val messages: androidx.compose.runtime.MutableState<List<Message>>,
    private val lastId: androidx.compose.runtime.MutableState<Long>,
    private val pendingScroll: androidx.compose.runtime.MutableState<Boolean>,
) : (String, List<String>, Boolean, Boolean, Int, String) -> Unit {
    override fun invoke(question: String, options: List<String>, anonymous: Boolean, quiz: Boolean, correct: Int, explanation: String) {
        // The creator closes first, so it stays closed even when the send is refused or fails.
        showPollCreator.value = false
        scope.launch {
            // A non-null result from sendBlockedMessage aborts with a toast before sending is set,
            // so the finally block never runs for that case.
            sendBlockedMessage(blockedByMe, info, blockedMe, isMuted, mutedUntil)?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); return@launch }
            sending.value = true
            // Result failures show a long toast, while exceptions thrown outside the Result show a
            // short one. Either way finally clears sending.
            try {
                val r = repo.sendPoll(groupId, question, options, anonymous, quiz, correct, explanation)
                // On success the message is built locally. A missing or null id becomes 0, and a
                // poll that fails to decode leaves poll null without dropping the message. maxOf
                // keeps lastId from moving backwards.
                r.fold(
                    onSuccess = { json ->
                        val newId = json.get("id")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                        var pl: PollPayload? = null
                        try { pl = jsonParser.decodeFromString<PollPayload>(json.getAsJsonObject("poll").toString()) } catch (e: Exception) {}
                        val msg = Message(
                            id = newId, groupId = groupId, userId = myId.value,
                            username = info.value?.username ?: "",
                            content = json.get("content")?.takeUnless { it.isJsonNull }?.asString ?: "",
                            createdAt = nowDbTime(),
                            poll = pl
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
