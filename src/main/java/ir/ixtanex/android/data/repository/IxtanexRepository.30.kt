package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.model.Message
import java.io.File
import org.json.JSONObject

// This file shows part of the IxtanexRepository class. This part forwards one message to a list of chats:
// encrypted payloads are decrypted and re-sent per chat, and chats that cannot take the e2ee path fall back to a plain forward.
class IxtanexRepository {

    /**
     * Forwards [msg] to every chat in [ids].
     *  - chats with end-to-end encryption ready or enabled get the message re-sent through the e2ee path
     *    (attachments are downloaded and sent again, legacy messages are re-sent from their fields)
     *  - other chats are forwarded by the server in one call
     *
     * Returns an error text per chat that failed; chats missing from the map were sent.
     */
    suspend fun forwardSmart(
        sourceGid: Long,
        msg: Message,
        ids: List<Long>,
    ): Map<Long, String> {
        val results = mutableMapOf<Long, String>()
        if (ids.isEmpty()) return results
        // Is the source itself E2EE? Decrypt the payload once: the plaintext, the end-to-end kind
        // and the original attachment metadata (file_id/key/nonce...) for re-sending.
        val payload = if (msg.content.startsWith("C2:")) {
            val decrypted = try {
                e2eeDecrypt(sourceGid, msg.content).getOrNull()
            } catch (e: Exception) {
                null
            }
            // A failed decrypt fails every target, including chats that would have used the server
            // forward, and nothing is sent.
            if (decrypted == null) {
                ids.forEach { results[it] = "محتوای پیام رمزگشایی نشد" }
                return results
            }
            decrypted
        } else null

        // ── route per target chat ───────────────────────────────────────────────────────────
        val serverIds = mutableListOf<Long>()
        for (tid in ids) {
            try {
                val state = try {
                    e2eeChatState(tid).getOrNull()
                } catch (e: Exception) {
                    null
                }
                // If the state lookup fails, state is null and the chat takes the server forward.
                // A message with id 0 or below also always goes through the server.
                val unlocked = (state?.ready == true || state?.enabled == true) && msg.id > 0
                when {
                    !unlocked -> serverIds += tid   // not E2EE -> plain server forward
                    // Channels and chats with a bot member are rejected even when unlocked, and
                    // are not sent to the server either.
                    state?.isChannel == true || state?.reason == "bot_member" ->
                        results[tid] = "مقصد رمزنگاری سرتاسری ندارد"
                    payload != null && payload.kind == "text" -> e2eeSendText(tid, payload.text ?: "").getOrThrow()
                    payload != null && payload.kind == "location" && payload.lat != null && payload.lng != null ->
                        e2eeSendLocation(tid, payload.lat, payload.lng, "", 0L).getOrThrow()
                    payload != null && payload.kind in listOf("photo", "video", "voice", "document") -> {
                        // Download the attachment and send a named copy through this chat's e2ee path.
                        val meta = JSONObject()
                            .put("id", payload.fileId).put("key", payload.fileKey)
                            .put("nonce", payload.fileNonce).put("size", payload.fileSize)
                            .put("sha256", payload.fileSha)
                        val ciphertext = e2eeDownloadFile(meta).getOrThrow()
                        // File(...).name drops any directory part, so the copy stays next to the
                        // downloaded file. A blank name becomes "forward".
                        val name = payload.name?.let { File(it).name }?.takeIf { it.isNotBlank() } ?: "forward"
                        // The timestamp suffix keeps each chat's copy from reusing an earlier
                        // name.
                        val plain = File(ciphertext.parentFile, "$name-${System.currentTimeMillis()}")
                        ciphertext.copyTo(plain, overwrite = true)
                        // Both files are removed whether or not the send succeeds. The failure is
                        // rethrown so the catch below records it for this chat.
                        try {
                            e2eeSendMedia(tid, plain, payload.kind, caption = payload.caption ?: "").getOrThrow()
                            try { plain.delete() } catch (ignored: Exception) {}
                            try { ciphertext.delete() } catch (ignored: Exception) {}
                        } catch (t: Throwable) {
                            try { plain.delete() } catch (ignored: Exception) {}
                            try { ciphertext.delete() } catch (ignored: Exception) {}
                            throw t
                        }
                    }
                    payload == null && msg.isLocation == 1 && msg.lat != null && msg.lng != null ->
                        e2eeSendLocation(tid, msg.lat, msg.lng, msg.content ?: "", 0L).getOrThrow()
                    // A photo or document value of "0" means there is no attachment.
                    payload == null && !msg.photo.isNullOrBlank() && msg.photo != "0" ->
                        forwardLegacyMedia(tid, msg.photo!!, msg.content ?: "", "photo").getOrThrow()
                    payload == null && !msg.document.isNullOrBlank() && msg.document != "0" ->
                        forwardLegacyMedia(tid, msg.document!!, msg.content ?: "", "document", msg.documentName)
                            .getOrThrow()
                    payload == null -> e2eeSendText(tid, msg.content ?: "").getOrThrow()
                    else -> { results[tid] = "این نوع پیام قابل فوروارد نیست" }
                }
            } catch (e: Exception) {
                // Catching per chat lets the other chats continue. Throwables that are not
                // Exceptions still escape the loop.
                results[tid] = e.message ?: "خطا در فوروارد"
            }
        }

        // ── server passthrough for the non-E2EE chats ──────
        if (serverIds.isNotEmpty()) {
            // One call covers all server chats, so a failure gives each of them the same error.
            forwardMessage(msg.id, serverIds).onFailure { e ->
                serverIds.forEach { results[it] = e.message ?: "خطا" }
            }
        }
        return results
    }
}
