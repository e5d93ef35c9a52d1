package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.model.MembersResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class IxtanexRepository(
    private val api: IxtanexApi,
    private val json: Json,
) {

    // ── Outbox: flush ─────────────────────────────────────────────────────────
    // Resends every pending outbox entry. Sent entries are removed and reported
    // through onSent; entries that fail to send are bumped and kept.

    suspend fun flushOutbox(onSent: (groupId: Long, localId: Long) -> Unit) {
        try {
            val dao = getDb().outboxDao()
            val pending = dao.pending()
            for (row in pending) {
                // A voice duration of zero or less is sent as null.
                val result = sendMessage(
                    groupId = row.groupId,
                    text = row.text,
                    replyTo = row.replyTo,
                    voiceDuration = row.voiceDuration.takeIf { it > 0 },
                    voiceWaveform = row.voiceWaveform,
                )
                if (result.isSuccess) {
                    dao.remove(row.localId)
                    // The row is removed before the callback, so an onSent that throws neither
                    // causes this row to be resent nor stops the remaining rows.
                    try { onSent(row.groupId, row.localId) } catch (_: Exception) {}
                } else {
                    // A failed row stays in the outbox, and the loop moves on to the next row.
                    dao.bump(row.localId)
                }
            }
        } catch (_: Exception) {
            // Any failure ends the flush quietly
        }
    }

    // ── Polling ───────────────────────────────────────────────────────────────

    suspend fun poll(
        gid: Long,
        lastId: Long,
        lastDeleted: Long,
        editedAfter: String,
        reactionAfter: String,
        readMin: Long,
    ): JsonObject? = try {
        val resp = withAuthRetry({ api.checkNewMessages(gid, lastId, lastDeleted, editedAfter, reactionAfter, readMin) })
        // A missing response gives null, as does any exception.
        resp?.body()
    } catch (_: Exception) { null }

    // ── Members ───────────────────────────────────────────────────────────────

    suspend fun getMembers(gid: Long): MembersResponse? = try {
        val resp = withAuthRetry({ api.getMembers(gid) })
        val raw = resp?.body()
        // A non-object body, or one with an "error" key, gives null without a decode attempt.
        if (raw != null && raw.isJsonObject && !raw.asJsonObject.has("error")) {
            json.decodeFromString<MembersResponse>(raw.toString())
        } else null
    } catch (_: Exception) { null }

}
