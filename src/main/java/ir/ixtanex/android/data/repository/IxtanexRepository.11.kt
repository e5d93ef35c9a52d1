package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// This file shows part of the class IxtanexRepository. It holds the calls that fetch a bot
// callback, the online ids of a group, upload a profile photo and update the profile name.
// Members used here and declared in other parts:
//   private suspend fun fetchCsrf(): String
//   withAuthRetry(block, ...), whose second parameter has a default
//   companion object
class IxtanexRepository(
    private val api: IxtanexApi,
    private val prefs: PreferencesManager
) {

    /**
     * Call a bot callback button.
     * Returns the response JSON, or null on failure.
     */
    suspend fun botCallback(messageId: Long, data: String): JsonObject? = try {
        // The token is fetched inside the block, so each run of the block asks for a fresh one
        // rather than reusing one from an earlier attempt.
        withAuthRetry {
            var csrf = fetchCsrf()
            // Fall back to the stored token when none could be fetched
            if (csrf.isEmpty()) csrf = prefs.getCsrf() ?: ""
            api.botCallback(mapOf(
                "message_id" to messageId,
                "data" to data,
                "csrf_token" to csrf,
            ))
        }?.body()
    } catch (e: Exception) { null }

    /** Fetch the list of online user IDs in a group. */
    suspend fun getOnlineIds(gid: Long): List<Long> = try {
        // A missing "online" array or a null result yields an empty list. Non-primitive entries
        // are skipped, but a primitive that is not a number throws, and the catch then turns the
        // whole result empty.
        withAuthRetry {
            api.getOnlineStatus(gid)
        }?.body()
            ?.getAsJsonArray("online")
            ?.mapNotNull { if (it.isJsonPrimitive) it.asLong else null }
            ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Upload profile photo to the server. Returns the image path from the response or null. */
    suspend fun uploadProfilePhoto(file: File): String? = try {
        withAuthRetry {
            var csrf = fetchCsrf()
            val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            // The file's own name is sent as the multipart filename under the "profileImage"
            // field.
            val body = MultipartBody.Part.createFormData("profileImage", file.name, reqFile)
            val csrfBody = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
            api.uploadProfile(body, csrfBody)
        }?.body()
            ?.get("path")?.asString
    } catch (e: Exception) { null }

    /** Update display name on server. */
    suspend fun updateProfileName(name: String): Boolean = try {
        val resp = withAuthRetry {
            val csrf = fetchCsrf()
            api.updateProfileName(name, csrf)
        }
        // A null result from withAuthRetry and any non-2xx status both count as failure.
        resp != null && resp.isSuccessful
    } catch (e: Exception) { false }

}
