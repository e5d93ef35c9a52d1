package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.IxtanexApi

class IxtanexRepository(
    private val api: IxtanexApi
) {
    /**
     * Any exception yields null, the same as a failed status.
     */
    suspend fun getInviteLink(gid: Long, action: String): Pair<String?, String?>? = try {
        val r = withAuthRetry {
            // The token is fetched inside the retried block, so each re-run sends a fresh token,
            // both as the first argument and as the csrf_token field.
            val c = fetchCsrf()
            api.inviteLinkPost(c, mapOf("group_id" to gid, "action" to action, "csrf_token" to c))
        }
        val b = r?.body()
        if (b != null && b["status"]?.asString == "success") {
            // JSON null and missing keys both become null, so either element of the pair may be
            // null even on success.
            Pair(
                b["token"]?.let { if (it.isJsonNull) null else it.asString },
                b["link"]?.let { if (it.isJsonNull) null else it.asString }
            )
        } else null
    } catch (e: Exception) { null }

    suspend fun createInviteLink(gid: Long): Pair<String?, String?>? = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            api.inviteLinkPost(c, mapOf("group_id" to gid, "action" to "create", "csrf_token" to c))
        }
        val b = r?.body()
        if (b != null && b["status"]?.asString == "success") {
            Pair(
                b["token"]?.let { if (it.isJsonNull) null else it.asString },
                b["link"]?.let { if (it.isJsonNull) null else it.asString }
            )
        } else null
    } catch (e: Exception) { null }

    suspend fun revokeInviteLink(gid: Long): Boolean = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            api.inviteLinkPost(c, mapOf("group_id" to gid, "action" to "revoke", "csrf_token" to c))
        }
        r?.body()?.get("status")?.asString == "success"
    } catch (e: Exception) { false }

    suspend fun leaveGroup(gid: Long): Boolean = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            api.leaveGroup(gid, c)
        }
        // Only HTTP success is checked here, not a status field.
        r?.isSuccessful == true
    } catch (e: Exception) { false }

}
