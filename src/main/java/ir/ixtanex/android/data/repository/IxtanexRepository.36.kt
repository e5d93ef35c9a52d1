package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.IxtanexApi

class IxtanexRepository(
    private val api: IxtanexApi,
) {
    /**
     * A null response, any status other than "success", or any exception all yield false.
     */
    suspend fun unmuteMember(gid: Long, uid: Long): Boolean =
        try { val r = withAuthRetry { val c = fetchCsrf(); api.moderateMember(c, mapOf("action" to "unmute", "group_id" to gid, "user_id" to uid)) }; (r?.body()?.get("status")?.asString == "success") } catch (e: Exception) { false }

    suspend fun banMember(gid: Long, uid: Long): Boolean =
        try { val r = withAuthRetry { val c = fetchCsrf(); api.moderateMember(c, mapOf("action" to "ban", "group_id" to gid, "user_id" to uid)) }; (r?.body()?.get("status")?.asString == "success") } catch (e: Exception) { false }

    suspend fun unbanMember(gid: Long, uid: Long): Boolean =
        try { val r = withAuthRetry { val c = fetchCsrf(); api.moderateMember(c, mapOf("action" to "unban", "group_id" to gid, "user_id" to uid)) }; (r?.body()?.get("status")?.asString == "success") } catch (e: Exception) { false }

    // Group visibility (public/private). Read the chat page's settings button, which carries
    // data-public: "1" = public, "0" = private. togglePublic flips it.
    suspend fun getGroupIsPublic(gid: Long): Boolean? = try {
        val html = api.getChatPage(gid).body()?.string()
        // A missing body, or a page without the settings button, yields null.
        if (html == null) null
        else Regex("""settingsPublicBtn[^>]*data-public="([01])"""").find(html)?.groupValues?.getOrNull(1)?.let { it == "1" }
    } catch (e: Exception) { null }

    // Flips public↔private; returns the new value (true = now public), or null on failure.
    suspend fun togglePublic(gid: Long): Boolean? = try {
        // The CSRF token is fetched inside the retried block, so each attempt gets its own token.
        // It is passed both as the call argument and as csrf_token in the body.
        val r = withAuthRetry { val c = fetchCsrf(); api.togglePublic(c, mapOf("group_id" to gid, "csrf_token" to c)) }
        val body = r?.body()
        // A success reply whose "public" field is missing or JSON null still yields null, the same
        // as a failure.
        if (body != null && body.get("status")?.asString == "success") body.get("public")?.takeIf { !it.isJsonNull }?.let { it.asInt == 1 } else null
    } catch (e: Exception) { null }

}
