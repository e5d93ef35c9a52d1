package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.db.OutboxItem
import ir.ixtanex.android.data.local.PreferencesManager

// Message sending and scheduling calls, which retry after authentication and queue unsent messages in the outbox.
// Members used here, declared elsewhere in this class:
//   private fun getDb(): IxtanexDatabase
//   private suspend fun fetchCsrf(): String
//   withAuthRetry(...)
class IxtanexRepository(
    val api: IxtanexApi,
    private val prefs: PreferencesManager
) {

    // ─── Messaging ────────────────────────────────────────────────────────────

    suspend fun sendMessage(
        gid: Long,
        text: String,
        replyTo: Long = 0L,
        photo: String? = null,
        doc: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        docName: String? = null,
        voiceDuration: Int? = null,
        voiceWaveform: String? = null,
        enc: Int? = null,
        e2ee: String? = null,
        mediaGroupId: String? = null,
        album: String? = null,
    ): Result<JsonObject> {
        // This is 1 only when both coordinates are present, otherwise null.
        val hasLocation = if (lat != null && lng != null) 1 else null
        return try {
            val response = withAuthRetry {
                // Fall back to the stored token when a fresh one can't be fetched
                val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
                // A replyTo of 0 means no reply and is sent as null.
                api.sendMessage(
                    gid.toString(), text, csrf, photo, doc, docName, hasLocation, lat, lng,
                    if (replyTo == 0L) null else replyTo,
                    voiceDuration, voiceWaveform, enc, e2ee, mediaGroupId, album
                )
            }
            // A null response takes the offline path: plain-text messages are queued, and the
            // caller still gets a failure either way.
            if (response != null) {
                if (response.isSuccessful && response.body() != null)
                    Result.success(response.body()!!)
                else
                    Result.failure(Exception(response.errorBody()?.string()))
            } else {
                if (e2ee == null) {
                    // Silently queue plain text; never insert E2EE ciphertext into outbox
                    try {
                        getDb().outboxDao().insert(
                            OutboxItem(groupId = gid, message = text, replyTo = replyTo, voiceDuration = voiceDuration ?: 0, voiceWaveform = voiceWaveform)
                        )
                    } catch (ignored: Exception) {
                    }
                }
                Result.failure(Exception("آفلاین — در صف ارسال قرار گرفت"))
            }
        } catch (e: Exception) {
            // On an exception, plain text is still queued, but only group, text and reply are
            // kept; voice fields are dropped on this path.
            if (e2ee != null) {
                // Don't queue E2EE messages
                Result.failure(e)
            } else {
                try {
                    getDb().outboxDao().insert(
                        OutboxItem(groupId = gid, message = text, replyTo = replyTo)
                    )
                } catch (ignored: Exception) {
                }
                Result.failure(e)
            }
        }
    }


    suspend fun scheduleMessage(gid: Long, text: String, sendAt: String): Boolean {
        return try {
            // The token is fetched once, outside withAuthRetry, so a retry reuses it; sendMessage
            // fetches it inside the retried block instead.
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            // True only when the body's status is "success"; a null response, another status or
            // any exception gives false.
            val response = withAuthRetry { api.scheduleMessage(gid.toString(), text, sendAt, csrf) }
            ((response?.body() as? JsonObject)?.get("status")?.asString) == "success"
        } catch (e: Exception) { false }
    }

}
