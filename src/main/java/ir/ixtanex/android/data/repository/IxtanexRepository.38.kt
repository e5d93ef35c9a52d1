package ir.ixtanex.android.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager

class IxtanexRepository(
    private val api: IxtanexApi,
    private val apiNoRedirect: IxtanexApi,
    private val prefs: PreferencesManager
) {
    private val gson = Gson()

    /**
     * retry allows a single re-attempt after an auth failure; the recursive calls pass false, so
     * there is never more than one retry.
     */
    suspend fun createGroup(name: String, isChannel: Boolean, retry: Boolean = true): Result<Unit> {
        return try {
            var token = fetchCsrf()
            // Falls back to the stored token when a fresh fetch yields nothing. Without any token
            // the request is not sent.
            if (token.isEmpty()) token = prefs.getCsrf() ?: ""
            if (token.isEmpty()) return Result.failure(Exception("توکن نامعتبر"))

            val type = if (isChannel) "channel" else "group"
            val resp = apiNoRedirect.createGroup(name, type, token, token, "application/json")
            val code = resp.code()
            val location = resp.headers()["Location"] ?: resp.headers()["location"] ?: ""
            // The body can be read only once, so it is captured here; a read failure counts as an
            // empty body rather than an error.
            val body = try { resp.body()?.string() ?: resp.errorBody()?.string() ?: "" } catch (e: Exception) { "" }

            // 1. Succeeded
            if (body.contains("\"status\"") && body.contains("success")) return Result.success(Unit)
            // 2. Redirect
            if (code in 301..308 && location.contains("chat") && location.contains("group_id")) return Result.success(Unit)
            // 3. Error payload or chat page in a 2xx response
            if (code in 200..299 && body.isNotBlank()) {
                if (body.contains("\"error\"")) {
                    val err = try { gson.fromJson(body, JsonObject::class.java)?.get("error")?.asString } catch (e: Exception) { null }
                    if (err == "not_logged_in" || err == "invalid_token") {
                        if (retry && handleAuthFailure()) return createGroup(name, isChannel, false)
                        return Result.failure(Exception(err ?: "خطا"))
                    }
                    return Result.failure(Exception(err ?: "خطا"))
                }
                // A 2xx body without an "error" key counts as success if it looks like a chat page
                // or exceeds 500 characters.
                if (body.contains("chat") || body.contains("group_id") || body.length > 500) return Result.success(Unit)
            }

            // Safety-net
            val resp200 = api.createGroup(name, type, token, token, "application/json")
            // Sends the same create request again through the client passed as api.
            if (resp200.isSuccessful) return Result.success(Unit)
            val err200 = try { resp200.errorBody()?.string() ?: resp200.body()?.string() ?: "" } catch (e: Exception) { "" }
            if (resp200.code() == 200 && err200.isNotBlank()) {
                if (!err200.trimStart().startsWith("{")) {
                    if (err200.contains("ورود") && err200.contains("login")) {
                        if (retry && handleAuthFailure()) return createGroup(name, isChannel, false)
                        return Result.failure(Exception("نشست منقضی"))
                    }
                    return Result.success(Unit)
                }
            }
            // Reports the status code of the first response, not the second.
            Result.failure(Exception("خطا در ایجاد ($code)"))
        } catch (e: Exception) {
            Result.failure(Exception("خطا در ارتباط: ${e.message}"))
        }
    }

}
