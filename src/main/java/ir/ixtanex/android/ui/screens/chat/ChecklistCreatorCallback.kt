/*
 * Sends a checklist to a group chat and, when the server accepts it, adds a local copy of the new
 * message to the chat list. The creator dialog is hidden first. The request then runs in the given
 * coroutine scope, with the sending flag raised until it finishes. The reply target, message list,
 * highest id and scroll request are Compose states passed in, and they are written only after a
 * successful send. Failures from the repository result or from thrown exceptions are shown as
 * toasts.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.ChecklistPayload
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * Implements the function type (String, List<String>) -> Unit, so an instance can be passed
 * wherever a callback taking a title and an item list is expected.
 */
internal class ChecklistCreatorCallback(
    private val scope: CoroutineScope,
    private val showChecklistCreator: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val sending: MutableState<Boolean>,
    private val replyTo: MutableState<Message?>,
    private val myId: MutableState<Long>,
    private val info: MutableState<ChatInfo?>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val messages: MutableState<List<Message>>,
    private val lastId: MutableState<Long>,
    private val pendingScroll: MutableState<Boolean>,
) : (String, List<String>) -> Unit {
    override fun invoke(title: String, items: List<String>) {
        showChecklistCreator.value = false
        scope.launch {
            // The flag is set before try, so the finally block clears it after success, failure or
            // exception.
            sending.value = true; try {
                // 0L means the checklist is not a reply. The reply is read once, so the local copy
                // shows the one that was sent even if the user picks another meanwhile.
                val reply = replyTo.value
                val replyId = reply?.id ?: 0L
                val result = repo.sendChecklist(groupId, title, items, replyId)
                // On success, a missing or null id becomes 0L. The reply preview uses the stored
                // e2ee text or caption, or else the first 80 characters of the raw content,
                // blanked if it starts with C2:.
                result.fold(
                    onSuccess = { resp ->
                        val newId = resp["id"]?.takeIf { !it.isJsonNull }?.asLong ?: 0L
                        // checklist payload از response میاریم
                        val payload = try {
                            // A missing or non-object checklist field throws here, so the payload
                            // becomes null and the message is still added without it.
                            val obj = resp.getAsJsonObject("checklist")
                            jsonParser.decodeFromString<ChecklistPayload>(obj.toString())
                        } catch (e: Exception) {
                            null
                        }
                        val newMsg = Message(
                            id            = newId,
                            groupId       = groupId,
                            userId        = myId.value,
                            username      = info.value?.username ?: "",
                            content       = "✅ $title",
                            createdAt     = nowDbTime(),
                            replyTo       = replyId,
                            replySender   = reply?.username,
                            replyContent  = (reply?.let { e2eePayloads.value[it.id] }?.let { p ->
                                if (p.kind == "text") p.text ?: "" else p.caption
                            }) ?: reply?.content?.take(80)?.let { if (it.startsWith("C2:")) "" else it },
                            checklist = payload,
                        )
                        messages.value = (messages.value + newMsg).sortedForChat(); lastId.value = maxOf(lastId.value, newId)
                        if (replyTo.value == reply) replyTo.value = null
                        pendingScroll.value = true
                    },
                    onFailure = {
                        Toast.makeText(ctx, it.message ?: "خطا در ارسال", Toast.LENGTH_LONG).show()
                    }
                )
            } catch (e: Exception) {
                Toast.makeText(ctx, "خطا: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally { sending.value = false }
        }
    }
}
