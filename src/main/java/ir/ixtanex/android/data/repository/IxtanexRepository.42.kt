package ir.ixtanex.android.data.repository

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.IncomingCall
import kotlinx.serialization.json.Json
import retrofit2.Response

class IxtanexRepository(
    internal val api: IxtanexApi,
    private val prefs: PreferencesManager,
    private val gson: Gson,
    private val json: Json
) {

    suspend fun updateTyping(gid: Long, typing: Boolean): Response<JsonObject>? = try {
        withAuthRetry({
            // The flag is sent as 1 or 0, not as a boolean.
            api.updateTyping(fetchCsrf(), mapOf("group_id" to gid, "is_typing" to if (typing) 1L else 0L))
        })
    } catch (_: Exception) { null }

    suspend fun getTyping(gid: Long): JsonObject? {
        return try { withAuthRetry({ api.getTyping(gid) })?.body() } catch (_: Exception) { null }
    }

    suspend fun getIncomingCalls(): List<IncomingCall> {
        return try {
            val resp = withAuthRetry({ api.getIncomingCalls() }) ?: return emptyList()
            val body = resp.body() ?: return emptyList()
            // A missing or non-"success" status is treated like a failed request.
            if (body.get("status")?.asString != "success") return emptyList()
            // Entries are decoded one by one, so a malformed entry is dropped instead of emptying
            // the whole list.
            body.getAsJsonArray("calls")?.mapNotNull { el ->
                try { json.decodeFromString(IncomingCall.serializer(), el.toString()) } catch (_: Exception) { null }
            } ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    suspend fun webrtcCall(map: Map<String, Any?>): JsonObject? {
        return try {
            val resp = withAuthRetry({
                // Fall back to the stored token when a fresh one can't be fetched
                var c = fetchCsrf()
                if (c.isEmpty()) c = prefs.getCsrf() ?: ""
                if (c.isEmpty()) Log.w("IxtanexRepo", "webrtcCall: csrf empty body=$map")
                Log.d("IxtanexRepo", "webrtcCall req csrfLen=${c.length} body=$map")
                api.webrtcCall(c, map)
            })
            // A non-2xx response has no body, so the error body is parsed as JSON and the caller
            // still gets the server's error object.
            if (resp == null) { null } else resp.body()?.also { Log.d("IxtanexRepo", "webrtcCall resp ${resp.code()} $it") } ?: run {
                // The error body can be read only once, so its text is kept for both logging and
                // parsing.
                val raw = resp.errorBody()?.string()
                Log.w("IxtanexRepo", "webrtcCall HTTP ${resp.code()} err=$raw")
                if (raw.isNullOrBlank()) null else try { gson.fromJson(raw, JsonObject::class.java) } catch (_: Exception) { null }
            }
        } catch (e: Exception) { Log.e("IxtanexRepo", "webrtcCall exception", e); null }
    }
}
