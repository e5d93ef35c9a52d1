package ir.ixtanex.android.data.repository

import android.util.Log
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.model.Preview

class IxtanexRepository(
    private val prefs: PreferencesManager,
    // Last known message id per root chat, used for incremental updates.
    private val knownLast: LinkedHashMap<Long, Long>,
    private val chatCache: ArrayList<ChatPreview>
) {

    /** Last failure reason from a chat-list fetch. */
    @Volatile
    private var lastErrorDetail: String? = null

    /**
     * One attempt of the chat-list flow. When [retry] is set, an auth failure
     * is handled once and the whole attempt is redone with retry disabled.
     */
    private suspend fun getChatsInternal(retry: Boolean): List<ChatPreview>? {
        try {
            // Read before any parsing, because both branches below fill knownLast, which would
            // make every later check see it as non-empty.
            val full = knownLast.isEmpty() // incremental update unless we have no state yet
            // Fall back to the stored CSRF token when none could be fetched.
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            // Stops before any network request when neither a fetched nor a stored token exists.
            if (csrf.isEmpty()) { lastErrorDetail = "دریافت CSRF ناموفق (صفحه ورود خوانده نشد)"; return null }
            val resp = withAuthRetry(
                { chatsRequest(csrf) },
                { body ->
                    body.takeIf { it.isJsonObject }?.asJsonObject?.get("error")
                        ?.takeUnless { it.isJsonNull }?.asString
                }
            ) ?: run {
                // Keeps any reason already recorded during withAuthRetry and only adds a generic
                // one otherwise.
                if (lastErrorDetail == null) lastErrorDetail = "خطا در ارتباط با سرور"
                return null
            }
            if (isAuthError(resp.code(), null)) {
                lastErrorDetail = "HTTP ${resp.code()} — نشست منقضی (server rejected)"
                // Handle the auth failure and redo the whole attempt once;
                // [retry] allows exactly one redo so this can't loop forever.
                if (retry) return if (handleAuthFailure()) getChatsInternal(false) else null
                return null // retry already used — surface the error, don't loop
            }
            val body = resp.body() ?: run {
                lastErrorDetail = "HTTP ${resp.code()} — پاسخ خالی"
                return null
            }

            // The body is either an array of root conversations (full snapshot)
            // or a {status, new_chats, chats} object.
            val map = LinkedHashMap<Long, ChatPreview>()
            if (body.isJsonArray) {
                Log.w("IxtanexRepo", "previews: array root (${body.asJsonArray.size()} items): $body")
                for (el in body.asJsonArray) {
                    val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val rid = rootIdOf(o)
                    if (rid < 0) continue
                    val c = chatFromJson(rid, o)
                    // A chat with no preview is stored as 0, so any positive last_id in a later
                    // diff replaces its preview.
                    knownLast[rid] = c.prev?.id ?: 0L
                    map[rid] = c
                }
            } else {
                val root = body.asJsonObject
                val status = root.get("status")?.asString
                if (status != "success") {
                    val err = root.get("error")?.takeUnless { it.isJsonNull }?.asString
                    lastErrorDetail = "خطای سرور: " + (err ?: root)
                    // A dead token: handle the auth failure and redo the attempt once.
                    if (err == "not_logged_in" || err == "invalid_token") {
                        return if (retry && handleAuthFailure()) getChatsInternal(false) else null
                    }
                    return null
                }
                // full: root conversations → fresh state
                root.get("new_chats")?.let { nc ->
                    if (nc.isJsonObject) for ((k, v) in nc.asJsonObject.entrySet()) {
                        val o = v.asJsonObject
                        val rid = k.toLongOrNull() ?: continue
                        val c = chatFromJson(rid, o)
                        map[rid] = c
                        knownLast[rid] = c.prev?.id ?: 0L
                    }
                }
                // incremental: per-root unread/last_id diff
                root.get("chats")?.let { cs ->
                    if (cs.isJsonObject) for ((k, v) in cs.asJsonObject.entrySet()) {
                        val rid = k.toLongOrNull() ?: continue
                        val o = v.asJsonObject
                        // A diff entry only applies to a row from this response's new_chats or
                        // from the current cache; unknown roots are skipped.
                        val base = map[rid] ?: chatCache.firstOrNull { it.id == rid } ?: continue
                        val lastId = o.get("last_id")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                        val known = knownLast[rid] ?: 0L
                        // Replace the preview only when the server reports a newer last message.
                        val prev = if (lastId > known)
                            Preview(lastId, o.get("preview")?.takeUnless { it.isJsonNull }?.asString ?: "",
                                o.get("time")?.takeUnless { it.isJsonNull }?.asString)
                        else base.prev
                        // Fields missing or null in the diff keep the base row's values.
                        map[rid] = base.copy(
                            profile = o.get("profile")?.takeUnless { it.isJsonNull }?.asString ?: base.profile,
                            prev = prev,
                            unread = o.get("unread")?.takeUnless { it.isJsonNull }?.asInt ?: base.unread,
                            badgeName = badgeStr(o, "badge_name", base.badgeName),
                            badgeIcon = badgeStr(o, "badge_icon", base.badgeIcon),
                            badgeColor = badgeStr(o, "badge_color", base.badgeColor),
                            badgePhoto = badgeStr(o, "badge_photo", base.badgePhoto),
                            badgeDisplay = badgeStr(o, "badge_display", base.badgeDisplay)
                        )
                        // Takes the server's last_id as sent, even when it is not larger than the
                        // stored value.
                        knownLast[rid] = lastId
                    }
                }
            }

            // Cleared only after a full parse, so every failure path keeps its reason for the
            // caller.
            lastErrorDetail = null
            // Order the rows by recency and store them as the new cache.
            val ordered = map.values.sortedWith(compareByDescending(ChatPreview::lastMessageId))
            // The cache is replaced only here; every early return and exception leaves the
            // previous rows untouched.
            chatCache.clear()
            chatCache.addAll(ordered)
            persistChatCache(ordered, full)
            return ordered
        } catch (e: Exception) {
            // Also catches parse failures, such as asJsonObject on a non-object body or entry.
            lastErrorDetail = "استثنا: ${e.javaClass.simpleName}: ${e.message}"
            Log.e("IxtanexRepo", "getChats failed", e)
            return null
        }
    }
}
