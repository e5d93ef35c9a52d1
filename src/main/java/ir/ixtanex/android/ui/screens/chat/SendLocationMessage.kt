/*
 * Sends one location message through an optimistic placeholder in four stages: a refusal check, a
 * pending message added to the list, a repository call, then reconciliation. The placeholder's id
 * is added to pendingIds, and the input and reply states are cleared before the call. On success
 * the placeholder is swapped for the server's copy. On failure it is removed, and the input and
 * reply are restored. The sending flag is set before the call and reset after it.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

internal class SendLocationMessage(
    private val lat: Double,
    private val lng: Double,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val input: MutableState<String>,
    private val replyTo: MutableState<Message?>,
    private val myId: MutableState<Long>,
    private val messages: MutableState<List<Message>>,
    private val pendingIds: MutableState<Set<Long>>,
    private val pendingScroll: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    private val lastId: MutableState<Long>,
) {
    suspend operator fun invoke() {
        // A non-null result from sendBlockedMessage is shown as a toast and ends the send before
        // any state is touched.
        sendBlockedMessage(blockedByMe, info, blockedMe, isMuted, mutedUntil)?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_LONG).show()
            return
        }
        // Text and reply are captured before they are cleared, so the failure branch can write
        // them back.
        val text = readInput(input)
        val reply = readReplyTo(replyTo)
        val pending = createPendingMessage(
            groupId = groupId,
            myId = myId,
            info = info,
            text = text,
            replyToId = reply?.id ?: 0L,
            latitude = lat,
            longitude = lng,
        )
        writeMessages(messages, sortedForChat(readMessages(messages) + pending))
        writePendingIds(pendingIds, readPendingIds(pendingIds) + pending.id)
        writePendingScroll(pendingScroll, true)
        writeInput(input, "")
        writeReplyTo(replyTo, null)
        writeSending(sending, true)
        val chatE2ee = readE2eeState(e2eeState)
        // The end-to-end path is taken only when the chat state is non-null and its ready flag is
        // true; a null state falls back to the plain send.
        val result = if (chatE2ee?.ready == true) {
            repo.e2eeSendLocation(groupId, lat, lng, text.ifBlank { "" }, reply?.id ?: 0L)
        } else {
            repo.sendMessage(groupId, text.ifBlank { "" }, reply?.id ?: 0L, lat = lat, lng = lng)
        }
        if (result.isSuccess) {
            try {
                val obj = result.getOrNull() as? JsonObject
                if (obj != null) {
                    val serverMsg = jsonParser.decodeFromString(Message.serializer(), obj.toString())
                    // Replace the pending placeholder with the server copy, keeping one message per id.
                    writeMessages(
                        messages,
                        sortedForChat((readMessages(messages).filter { it.id != pending.id } + serverMsg).associateBy { it.id }.values),
                    )
                    // lastId never decreases; for example, a lastId of 50 with a server id of 42
                    // stays 50.
                    writeLastId(lastId, maxOf(readLastId(lastId), serverMsg.id))
                    writePendingScroll(pendingScroll, true)
                } else {
                    // A success without a JsonObject payload, or one that fails to decode below,
                    // only drops the placeholder, with no toast and no restored input.
                    writeMessages(messages, readMessages(messages).filter { it.id != pending.id })
                }
            } catch (e: Exception) {
                writeMessages(messages, readMessages(messages).filter { it.id != pending.id })
            }
            writePendingIds(pendingIds, readPendingIds(pendingIds) - pending.id)
        } else {
            writeMessages(messages, readMessages(messages).filter { it.id != pending.id })
            writePendingIds(pendingIds, readPendingIds(pendingIds) - pending.id)
            Toast.makeText(ctx, resolveSendError(isMuted, result), Toast.LENGTH_LONG).show()
            writeInput(input, text)
            writeReplyTo(replyTo, reply)
        }
        // Reached on every path past the block check, so the sending flag is reset after both
        // success and failure.
        writeSending(sending, false)
    }
}
