package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.model.ChecklistPayload
import ir.ixtanex.android.data.model.PollPayload
import kotlinx.serialization.json.Json
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject

class IxtanexRepository(private val context: Context) {

    internal val api: IxtanexApi = buildApi()

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    // ── Poll API ───────────────────────────────────────────────

    suspend fun closePoll(pollId: Long): Result<PollPayload> = try {
        val resp = withAuthRetry({ api.closePoll(fetchCsrf(), mapOf("poll_id" to pollId)) })
        val root = resp?.body()
        val poll = pollFromResponse(root)
        // Success needs both status "success" and a checklist-free poll object that decodes;
        // otherwise the server message is used, or the fallback text.
        if (root?.get("status")?.takeIf { !it.isJsonNull }?.asString == "success" && poll != null) Result.success(poll)
        else Result.failure(Exception(root?.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Checklist helpers ──────────────────────────────────────

    private fun checklistFromResponse(root: JsonObject?): ChecklistPayload? = try {
        // A missing, null or non-object "checklist" field, or a decode error, gives null instead
        // of throwing.
        val obj = root?.getAsJsonObject("checklist") ?: return null
        json.decodeFromString(ChecklistPayload.serializer(), obj.toString())
    } catch (e: Exception) {
        null
    }

    /** Send checklist: over E2EE when ready, else as multipart form. */
    suspend fun sendChecklist(
        gid: Long,
        title: String,
        items: List<String>,
        replyTo: Long = 0L,
    ): Result<JsonObject> {
        // A failed state lookup counts as not ready, so the multipart form is used.
        val st = e2eeChatState(gid).getOrNull()
        // Once E2EE is ready, an encryption or send error returns a failure here and never reaches
        // the form path.
        if (st?.ready == true) return try {
            // A new checklist starts open, with every item undone and seq 1.
            val plain = JSONObject()
                .put("title", title)
                .put(
                    "items",
                    JSONArray(items.map { JSONObject().put("text", it).put("done", false) }),
                )
                .put("closed", false)
                .put("seq", 1)
            val payload = e2eeEncryptPayload(gid, "checklist", plain, replyTo).getOrThrow()
            sendMessage(gid, "", replyTo, e2eeVersion = 2, payloadOverride = payload)
        } catch (e: Exception) {
            Result.failure(e)
        }
        return try {
        val csrf = fetchCsrf()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("group_id", gid.toString())
            .addFormDataPart("title", title)
            .addFormDataPart("items", Gson().toJson(items))
            .addFormDataPart("reply_to", replyTo.toString())
            .addFormDataPart("csrf_token", csrf)
            .build()
        val resp = withAuthRetry({ api.sendChecklist(body) })
        val root = resp?.body()
        // The call succeeds only if HTTP succeeded and the body has success == true.
        if (resp == null || !resp.isSuccessful || root == null ||
            root.get("success")?.takeIf { !it.isJsonNull }?.asBoolean != true)
            Result.failure(Exception(root?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در ارسال چک\u200cلیست"))
        else Result.success(root)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Apply a checklist update by sending a new E2EE message of type
     * `checklist_update` targeting [messageId] with [state].
     */
    suspend fun e2eeChecklistUpdate(
        gid: Long,
        messageId: Long,
        state: JSONObject,
    ): Result<JsonObject> = try {
        val payload = e2eeEncryptPayload(gid, "checklist_update", state, 0L, messageId)
            .getOrThrow()
        sendMessage(gid, "", 0L, e2eeVersion = 2, payloadOverride = payload)
    } catch (e: Exception) {
        Result.failure(e)
    }

}
