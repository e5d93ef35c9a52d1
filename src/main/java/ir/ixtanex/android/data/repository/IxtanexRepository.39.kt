package ir.ixtanex.android.data.repository

import android.util.Log
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class IxtanexRepository(
    private val api: IxtanexApi,
    private val prefs: PreferencesManager,
) {

    companion object {
        private const val TAG = "IxtanexRepo"
    }

    // ---------------- Upload: Photo ----------------

    /** Returns the uploaded photo path, or null on failure. */
    suspend fun uploadPhoto(file: File): String? {
        return try {
            val response = withAuthRetry({
                // The token is fetched inside the block, so any rerun of it gets its own token. An
                // empty fetch falls back to the stored token, and then to an empty string.
                val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
                val part = MultipartBody.Part.createFormData(
                    "Photo",
                    file.name,
                    file.asRequestBody("image/*".toMediaTypeOrNull()),
                )
                val csrfPart = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
                api.uploadMessagePhoto(part, csrfPart)
            }) ?: run {
                Log.w(TAG, "uploadPhoto no response (auth/network)")
                return null
            }
            val json = response.body() ?: run {
                Log.w(TAG, "uploadPhoto empty body HTTP ${response.code()} err=${response.errorBody()?.string()}")
                return null
            }
            // A missing "success" field counts as failure, the same as false.
            if (json.get("success")?.asBoolean == true) {
                // "path" wins over "photo". A JSON null is treated like a missing key, so success
                // with neither key still yields null.
                json.get("path")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: json.get("photo")?.let { if (!it.isJsonNull) it.asString else null }
            } else {
                Log.w(TAG, "uploadPhoto failed $json"); null
            }
        } catch (e: Exception) { Log.e(TAG, "uploadPhoto", e); null }
    }

    // ---------------- Upload: Document ----------------

    /** Returns Pair(doc_filename, doc_original_name) or null */
    suspend fun uploadDoc(file: File): Pair<String, String>? {
        return try {
            val ext = file.extension.lowercase()
            val mime = when (ext) {
                "mp4" -> "video/*"
                "mkv" -> "video/*"
                "avi" -> "video/*"
                "mov" -> "video/*"
                "webm" -> "video/*"
                "3gp" -> "video/*"
                "m4v" -> "video/*"
                "mp3" -> "audio/*"
                "ogg" -> "audio/*"
                "wav" -> "audio/*"
                "pdf" -> "application/pdf"
                "zip" -> "application/zip"
                "rar" -> "application/x-rar-compressed"
                else -> "*/*"
            }
            val response = withAuthRetry({
                val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
                val part = MultipartBody.Part.createFormData(
                    "document",
                    file.name,
                    file.asRequestBody(mime.toMediaTypeOrNull()),
                )
                val csrfPart = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
                api.uploadDocument(part, csrfPart)
            }) ?: run {
                Log.w(TAG, "uploadDoc no response (auth/network)")
                return null
            }
            val json = response.body() ?: run {
                Log.w(TAG, "uploadDoc empty body HTTP ${response.code()} err=${response.errorBody()?.string()}")
                return null
            }
            if (json.get("success")?.asBoolean == true) {
                val fn = json.get("filename")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: json.get("document")?.let { if (!it.isJsonNull) it.asString else null } ?: ""
                // Falls back to the local file name when the server names neither field.
                val orig = json.get("original_name")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: json.get("document_name")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: file.name
                // A success response without a usable filename is still reported as null.
                if (fn.isNotBlank()) Pair(fn, orig) else null
            } else {
                Log.w(TAG, "uploadDoc failed $json"); null
            }
        } catch (e: Exception) { Log.e(TAG, "uploadDoc", e); null }
    }

    // ---------------- Reactions ----------------

    suspend fun react(mid: Long, emoji: String): JsonObject? {
        return try {
            val response = withAuthRetry({
                // Unlike the uploads, there is no stored-token fallback, so an empty token is sent
                // as is.
                val csrf = fetchCsrf()
                val body = mapOf("message_id" to mid, "reaction" to emoji)
                api.reactMessage(csrf, body)
            })
            // The body is returned without checking "success". The result is null only when there
            // is no response, no body, or an exception.
            response?.body()
        } catch (e: Exception) { null }
    }

}
