package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.IxtanexApi

class IxtanexRepository(private val api: IxtanexApi) {

    suspend fun getJoinRequests(gid: Long): List<JoinRequest> {
        return try {
            val response = withAuthRetry { api.getManageRequestsPage(gid) }
            val html = response?.body()?.string() ?: return emptyList()
            // This notice marks a page with no pending requests, so parsing is skipped.
            if (html.contains("درخواست عضویت جدیدی وجود ندارد")) return emptyList()
            // Groups: request id, user name, request time
            val regex = Regex(
                "name=\"request_id\"\\s+value=\"(\\d+)\".*?request-user\">([^<]*)</div>.*?request-time\">([^<]*)</div>",
                RegexOption.DOT_MATCHES_ALL
            )
            regex.findAll(html)
                .map { match ->
                    JoinRequest(
                        id = match.groupValues[1].toLongOrNull() ?: 0L,
                        userName = match.groupValues[2].trim(),
                        requestTime = match.groupValues[3].trim()
                    )
                }
                .filter { it.id != 0L && it.userName.isNotBlank() }
                .toList()
        } catch (e: Exception) {
            // Any failure looks the same to callers as having no requests.
            emptyList()
        }
    }

    suspend fun decideJoinRequest(gid: Long, requestId: Long, approve: Boolean): Boolean {
        return try {
            val response = withAuthRetry {
                // The token is fetched inside the retried block, so each attempt sends its own
                // token rather than reusing one from before re-authentication.
                val csrf = fetchCsrf()
                api.manageRequest(gid, requestId, if (approve) "approved" else "rejected", csrf)
            }
            val html = response?.body()?.string().orEmpty()
            // A page returned with a successful status can still carry an error alert, so both
            // checks must pass.
            response?.isSuccessful == true && !html.contains("alert-danger")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Null means the call failed or the flag was absent, unlike a false flag.
     */
    suspend fun getPublicLink(gid: Long): Boolean? {
        return try {
            val response = withAuthRetry { api.getChatInfo(gid) }
            response?.body()?.get("is_public")?.asBoolean
        } catch (e: Exception) {
            null
        }
    }
}
