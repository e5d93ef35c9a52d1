package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi

/**
 * Each call fetches its CSRF token inside the block given to withAuthRetry, so every run gets its
 * own token. Any exception returns null.
 */
class IxtanexRepository(
    val api: IxtanexApi,
) {
    companion object {
        private const val REPORT_CONTENT_PREVIEW_MAX = 500
    }

    // Message editing

    suspend fun edit(mid: Long, content: String): JsonObject? =
        try { withAuthRetry({ run { val csrf = fetchCsrf(); api.editMessage(csrf, mapOf("id" to mid, "text" to content)) } })?.body() }
        catch (e: Exception) { null }

    // Messages

    suspend fun delete(mid: Long): JsonObject? =
        try { withAuthRetry({ run { val csrf = fetchCsrf(); api.deleteMessage(csrf, mapOf("id" to mid)) } })?.body() }
        catch (e: Exception) { null }

    suspend fun pin(gid: Long, mid: Long): JsonObject? =
        try { withAuthRetry({ run { val csrf = fetchCsrf(); api.pinMessage(csrf, mapOf("group_id" to gid, "message_id" to mid)) } })?.body() }
        catch (e: Exception) { null }

    /**
     * Null or blank details and preview are left out of the body instead of being sent empty.
     */
    suspend fun report(mid: Long, reason: String, details: String? = null, contentPreview: String? = null): JsonObject? = try {
        withAuthRetry({
            run {
                val csrf = fetchCsrf()
                val body = mutableMapOf<String, Any>("message_id" to mid, "reason" to reason)
                if (!details.isNullOrBlank()) body["details"] = details
                // Sends at most the first 500 characters, so a 1200-character preview arrives as
                // its first 500.
                if (!contentPreview.isNullOrBlank()) body["content_preview"] = contentPreview.take(REPORT_CONTENT_PREVIEW_MAX)
                api.reportMessage(csrf, body)
            }
        })?.body()
    } catch (e: Exception) { null }

}
