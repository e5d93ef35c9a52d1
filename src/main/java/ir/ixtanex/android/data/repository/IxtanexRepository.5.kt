package ir.ixtanex.android.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.model.Preview
import retrofit2.Response

class IxtanexRepository(private val prefs: PreferencesManager, private val gson: Gson) {

    // ── auth / cache helpers ─────────────────────────────────
    /**
     * Run a network call. On an auth error, try a silent re-login and, if it
     * succeeds, retry the call once. If the re-login fails and no credentials
     * are remembered, the session is expired. Returns null on failure.
     */
    private suspend fun <T> withAuthRetry(
        call: suspend () -> Response<T>,
        errOf: (T) -> String? = { it?.let { _ -> null } ?: null }
    ): Response<T>? {
        // A thrown exception returns null at once; only an auth error reaches the re-login and
        // retry path.
        var resp: Response<T> = try { call() } catch (e: Exception) { return null }
        // The body's error text is only checked on successful responses.
        @Suppress("UNCHECKED_CAST")
        val errStr = if (resp.isSuccessful) errOf(resp.body() as T) else null
        // Auth errors are detected from either the HTTP code or the body's error text.
        val isAuth = isAuthError(resp.code(), errStr)
        if (!isAuth) return resp
        // Attempt a silent refresh using stored credentials.
        if (trySilentRelogin()) {
            // The call is retried once, and the retried response is returned even if it fails
            // again; there is no second re-login.
            resp = try { call() } catch (e: Exception) { return null }
            return resp
        }
        // A failure to read remembered credentials counts the same as having none.
        val rc = try {
            prefs.getRememberCreds()
        } catch (e: Exception) {
            null
        }
        if (rc == null) {
            // No stored credentials: expire the session.
            expireSession()
        }
        // Null is returned whether or not the session was expired; with remembered credentials the
        // session is kept after a failed re-login.
        return null
    }

    /**
     * Map a server chat-list row object into the local preview model. Every
     * field is read null-safely, with a default where one applies.
     */
    private fun chatFromJson(key: Long, o: JsonObject): ChatPreview {
        // A missing last_id becomes 0 in the preview.
        val lastId = o.get("last_id")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        // A row without a kind is treated as a group.
        val kind = o.get("kind")?.takeIf { !it.isJsonNull }?.asString ?: "group"
        val name = o.get("name")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val profile = o.get("profile")?.takeIf { !it.isJsonNull }?.asString
        val verified = o.get("is_verified")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val official = o.get("is_official")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val isChannel = o.get("is_channel")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val isBot = o.get("is_bot")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val username = o.get("username")?.takeIf { !it.isJsonNull }?.asString
        val online = o.get("online")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        val previewText = o.get("preview")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val time = o.get("time")?.takeIf { !it.isJsonNull }?.asString
        val envelope = o.get("envelope")?.takeIf { !it.isJsonNull }?.asString
        val unread = o.get("unread")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        // Custom badge fields; null when absent.
        val badgeId = o.get("badge_id")?.takeIf { !it.isJsonNull }?.asLong
        val badgeName = o.get("badge_name")?.takeIf { !it.isJsonNull }?.asString
        val badgeIcon = o.get("badge_icon")?.takeIf { !it.isJsonNull }?.asString
        val badgeColor = o.get("badge_color")?.takeIf { !it.isJsonNull }?.asString
        val badgePhoto = o.get("badge_photo")?.takeIf { !it.isJsonNull }?.asString
        val badgeDisplay = o.get("badge_display")?.takeIf { !it.isJsonNull }?.asString
        // The id comes from the caller's key, never from a field in the row.
        return ChatPreview(
            id = key, kind = kind, name = name, profile = profile,
            isVerified = verified, isOfficial = official, isChannel = isChannel,
            isBot = isBot, username = username, online = online,
            preview = Preview(lastId, previewText, time, envelope = envelope),
            unread = unread,
            badgeId = badgeId, badgeName = badgeName, badgeIcon = badgeIcon,
            badgeColor = badgeColor, badgePhoto = badgePhoto, badgeDisplay = badgeDisplay
        )
    }

    /** First of "id", "chat_id", "group_id" that holds a numeric id; -1 if none. */
    private fun rootIdOf(o: JsonObject): Long = listOf("id", "chat_id", "group_id")
        .mapNotNull { k -> o.get(k)?.takeIf { !it.isJsonNull }?.let { el -> if (el.isJsonPrimitive) el.asString.toLongOrNull() else null } }
        .firstOrNull() ?: -1L

    /**
     * The chat list.
     */
    suspend fun getChats(): List<ChatPreview> = getChatsInternal(retry = true)

    /**
     * Chats saved in the local cache. Empty when none are cached or on error.
     */
    suspend fun getCachedChats(): List<ChatPreview> {
        // A database failure yields an empty list rather than an exception.
        val rows = try {
            getDb().chatCacheDao().all()
        } catch (e: Exception) { emptyList() }
        return try {
            // A row whose JSON fails to parse is dropped alone, so one bad row does not empty the
            // list.
            rows.mapNotNull { row ->
                try { gson.fromJson(row.json, ChatPreview::class.java) } catch (e: Exception) { null }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

}
