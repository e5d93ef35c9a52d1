package ir.ixtanex.android.data.repository

import android.util.Log
import com.google.gson.Gson
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.model.User
import javax.inject.Inject

class IxtanexRepository @Inject constructor(
    private val api: IxtanexApi,
    private val gson: Gson,
) {

    // ── User Search ────────────────────────────────────────────────────────

    /**
     * Search users by the given query.
     *
     * A leading "@" is stripped and an embedded @handle is extracted from the input.
     * Backend returns:
     *   { "status":"success", "users":[...] }
     * or
     *   { "status":"error", "message" / "error":"..." }
     * Any error yields an empty list.
     */
    suspend fun searchUsers(raw: String): List<User> {
        // Keeps the untouched input for the log lines, because query is rewritten below.
        val q = raw

        return try {
            var query = raw.trim()
            if (query.startsWith("@")) {
                query = query.removePrefix("@").trim()
            }
            // Pulls the first embedded handle, e.g. "hi @ali_22 there" becomes "ali_22"; without a
            // 3–32 character match the text stays as it is.
            if (query.contains("@")) {
                val match = Regex("@([A-Za-z0-9_]{3,32})").find(query)
                if (match != null) {
                    query = match.groupValues[1]
                }
            }

            // Checked after normalizing, so "@a" becomes "a" and returns empty without a request.
            if (query.length < 2) {
                return emptyList()
            }

            val res = withAuthRetry({
                api.searchUsers(query)
            }) ?: return emptyList()

            val body = res.body() ?: return emptyList()

            // Only an explicit non-success status is rejected; a body with no status falls through
            // to reading users.
            if (body.has("status") && body.get("status")?.asString != "success") {
                // "message" wins over "error", and JSON nulls are skipped rather than read.
                val err = body.get("message")?.takeIf { !it.isJsonNull }?.asString
                    ?: body.get("error")?.takeIf { !it.isJsonNull }?.asString
                    ?: "unknown"
                Log.w("IxtanexRepo", "searchUsers error: $err raw=$q normalized=$query code=${res.code()}")
                return emptyList()
            }

            // A "users" value that is not an array throws here and ends in the catch, giving an
            // empty list.
            val usersArray = body.getAsJsonArray("users") ?: return emptyList()
            usersArray.map { el -> gson.fromJson(el, User::class.java) }

        } catch (err: Exception) {
            Log.w("IxtanexRepo", "searchUsers exception raw=$q", err)
            emptyList()
        }
    }

    /**
     * Runs [searchUsers]; when it finds nothing, the input is checked for a plain handle,
     * but the first result is returned either way.
     */
    suspend fun searchUsersWithFallback(raw: String): List<User> {
        val first = searchUsers(raw)
        if (first.isNotEmpty()) return first

        val normalized = raw.trim().removePrefix("@").trim()
        val looksLikeHandle = normalized.matches(Regex("^[A-Za-z0-9_]{3,32}$"))
        if (!looksLikeHandle) return first

        return first
    }

    /**
     * Starts a private chat with a user.
     * Returns chat_id or null on failure.
     */
    suspend fun startPv(userId: Long): Long? {
        return try {
            val res = withAuthRetry(
                { api.apiStartPv(userId) },
                { b -> b.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "unknown" }
            )
            val body = res?.body() ?: return null
            // Unlike searchUsers, a missing status counts as failure here.
            if (body.get("status")?.asString != "success") return null
            // A chat_id that is not a number throws and is caught, giving null.
            body.get("chat_id")?.asLong
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Starts a private chat by @handle (a leading "@" is stripped).
     * Returns chat_id or null on failure.
     */
    suspend fun startPvByUsername(username: String): Long? {
        return try {
            // Only one leading "@" is removed, and no trim follows it.
            val clean = username.trim().removePrefix("@")
            val res = withAuthRetry(
                {
                    api.apiStartPv(
                        targetUsername = clean
                    )
                },
                { b -> b.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "unknown" }
            )
            val body = res?.body() ?: return null
            if (body.get("status")?.asString != "success") return null
            body.get("chat_id")?.asLong
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Resolve @username to its object type, or null.
     */
    suspend fun resolveMention(username: String): String? {
        return try {
            val clean = username.trim().removePrefix("@")
            // A bare "@" leaves nothing, so null comes back without a request.
            if (clean.isEmpty()) return null
            val res = withAuthRetry(
                { api.apiResolve(clean) },
                { b -> b.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "unknown" }
            )
            val body = res?.body() ?: return null
            if (body.get("status")?.asString != "success") return null
            body.get("type")?.takeIf { !it.isJsonNull }?.asString
        } catch (e: Exception) {
            null
        }
    }

}
