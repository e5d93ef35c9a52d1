package ir.ixtanex.android.data.repository

import android.util.Log
import com.google.gson.Gson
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
    private val apiNoRedirect: IxtanexApi,
    private val prefs: PreferencesManager,
    private val gson: Gson
) {
    suspend fun joinByToken(token: String, retry: Boolean = true): Long? {
        return try {
            val response = apiNoRedirect.joinByToken(token)
            // The lowercase lookup is a second try; a missing header becomes "", which neither
            // contains "login" nor matches the regex.
            val location = response.headers()["Location"] ?: response.headers()["location"] ?: ""

            // A redirect to the login page means the session has expired
            if (location.contains("login")) {
                // Retries at most once: the recursive call passes retry = false, so a second login
                // redirect returns null instead of looping.
                if (retry && handleAuthFailure()) return joinByToken(token, retry = false)
                return null
            }

            // For example, a Location of "/chat?group_id=42" yields 42.
            val groupId = Regex("""group_id=(\d+)""").find(location)?.groupValues?.getOrNull(1)?.toLongOrNull()
            if (groupId != null) return groupId

            // A non-2xx response has a null body(), so errorBody() is tried next; a failed read
            // becomes "" and parsing falls through to the redirect check.
            val bodyText = try { response.body()?.string() ?: response.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            if (bodyText.isNotBlank()) {
                val trimmed = bodyText.trimStart()
                if (trimmed.startsWith("{")) {
                    try {
                        val obj = gson.fromJson(trimmed, JsonObject::class.java)
                        if (obj.get("status")?.asString == "success") {
                            // group_id may arrive as a JSON number or a numeric string; 0 counts
                            // as absent and parsing continues with the regex scans.
                            val gidFromJson = obj.get("group_id")?.takeIf { !it.isJsonNull }?.asLong ?: obj.get("group_id")?.asString?.toLongOrNull()
                            if (gidFromJson != null && gidFromJson != 0L) return gidFromJson
                        } else {
                            // A JSON reply whose status is not "success" returns null here without
                            // trying the redirect retry below.
                            val errMsg = obj.get("error")?.takeUnless { it.isJsonNull }?.asString ?: ""
                            Log.w("IxtanexRepo", "joinByToken server error: $errMsg")
                            return null
                        }
                    } catch (_: Exception) {}
                }
                val gidFromBody = Regex("""group_id=(\d+)""").find(bodyText)?.groupValues?.getOrNull(1)?.toLongOrNull()
                if (gidFromBody != null) return gidFromBody
                if (bodyText.contains("chat?group_id=")) {
                    val gidFromChat = Regex("""chat\?group_id=(\d+)""").find(bodyText)?.groupValues?.getOrNull(1)?.toLongOrNull()
                    if (gidFromChat != null) return gidFromChat
                }
            }

            // Redirect without a usable target: repeat through the client that follows redirects
            val code = response.code()
            if (code in 301..308) {
                val resp2 = api.joinByToken(token)
                val text2 = try { resp2.body()?.string() ?: "" } catch (_: Exception) { "" }
                val trimmed2 = text2.trimStart()
                if (trimmed2.startsWith("{")) {
                    try {
                        val obj2 = gson.fromJson(trimmed2, JsonObject::class.java)
                        if (obj2.get("status")?.asString == "success") {
                            val gid2 = obj2.get("group_id")?.takeIf { !it.isJsonNull }?.asLong
                            if (gid2 != null) return gid2
                        }
                    } catch (_: Exception) {}
                }
                return Regex("""group_id=(\d+)""").find(text2)?.groupValues?.getOrNull(1)?.toLongOrNull()
                    ?: Regex("""chat\?group_id=(\d+)""").find(text2)?.groupValues?.getOrNull(1)?.toLongOrNull()
            }
            null
        } catch (e: Exception) {
            Log.w("IxtanexRepo", "joinByToken failed", e)
            null
        }
    }

    suspend fun uploadGroupPhoto(gid: Long, file: File): String? = try {
        val response = withAuthRetry({
            // Built inside the lambda so each attempt fetches its own CSRF token, falling back to
            // the stored one, then to "".
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("photo", file.name, reqFile)
            val gidPart = gid.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val csrfPart = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
            api.uploadGroupPhoto(gidPart, part, csrfPart)
        }) ?: return null
        val body = response.body()
        if (body?.get("success")?.asBoolean == true)
            body?.get("path")?.takeIf { !it.isJsonNull }?.asString
        else null
    } catch (_: Exception) { null }

}
