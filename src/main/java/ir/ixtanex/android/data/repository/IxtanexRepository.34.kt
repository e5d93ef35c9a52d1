package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Response

// This file shows part of the class IxtanexRepository. It holds the group, chat and member
// calls that go through the API with a CSRF token and auth retry, plus the helpers that
// read status and build multipart request parts. Members used here but declared elsewhere:
//   private suspend fun fetchCsrf(): String
//   private suspend fun <T> withAuthRetry(block: suspend () -> Response<T>, onRetry: (suspend () -> Unit)? = null): Response<T>?
class IxtanexRepository(private val context: Context) {

    private val api = retrofit.create(IxtanexApi::class.java)

    // ========== GROUP SETTINGS ==========

    suspend fun deleteGroup(gid: Long): Boolean {
        return try {
            // A null response from withAuthRetry, a non-2xx status or any exception all yield
            // false.
            withAuthRetry<ResponseBody> { api.deleteGroup(gid, fetchCsrf()) }?.isSuccessful == true
        } catch (e: Exception) { false }
    }

    /**
     * Success requires a body with status "success"; an empty body counts as failure.
     */
    suspend fun deleteChat(gid: Long, kind: String = "pv"): Boolean {
        return try {
            // The token is fetched inside the block, so each run of the block, including a retry,
            // gets its own token.
            withAuthRetry {
                val payload = mapOf("chat_id" to gid, "kind" to kind)
                api.deleteChat(fetchCsrf(), payload)
            }?.body()?.get("status")?.asString == "success"
        } catch (e: Exception) { false }
    }

    suspend fun kickMember(gid: Long, uid: Long): Boolean {
        return try {
            withAuthRetry {
                val payload = mapOf("group_id" to gid, "user_id" to uid)
                api.kickMember(fetchCsrf(), payload)
            }?.body()?.get("status")?.asString == "success"
        } catch (e: Exception) { false }
    }

    // ========== TAGS ==========
    // Plain-text form field for the multipart tag request.
    private fun textPart(s: String) = s.toRequestBody("text/plain".toMediaTypeOrNull())

    private fun tagSetParts(
        gid: Long, uid: Long, csrf: String,
        name: String, color: String, removePhoto: Boolean
    ): Map<String, RequestBody> {
        val parts = mutableMapOf<String, RequestBody>()
        parts["csrf_token"] = textPart(csrf)
        parts["action"] = textPart("set")
        parts["group_id"] = textPart(gid.toString())
        parts["user_id"] = textPart(uid.toString())
        parts["name"] = textPart(name)
        parts["color"] = textPart(color)
        // remove_photo is sent only when true; otherwise the field is left out.
        if (removePhoto) parts["remove_photo"] = textPart("1")
        return parts
    }

    /**
     * A JSON null status is mapped to null before asString, which would otherwise throw, so it
     * reads as failure.
     */
    private fun tagSuccess(json: JsonObject?): Boolean =
        json?.get("status")?.let { if (it.isJsonNull) null else it.asString } == "success"

    /**
     * A missing or JSON null message falls back to the given text.
     */
    private fun tagError(json: JsonObject?, fallback: String): String =
        json?.get("message")?.let { if (it.isJsonNull) null else it.asString } ?: fallback

    private fun photoPart(file: File?): MultipartBody.Part? {
        // A null or missing file gives no photo part.
        if (file == null || !file.exists()) return null
        val mt = "image/*".toMediaTypeOrNull()
        return MultipartBody.Part.createFormData("photo", file.name,
            file.asRequestBody(mt))
    }

}
