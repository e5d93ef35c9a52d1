package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.model.GroupPreviewInfo
import kotlinx.serialization.json.Json

class IxtanexRepository(
    val api: IxtanexApi,
    private val json: Json,
) {
    // ── Group join ───────────────────────────────────────────────────────────

    /**
     * پیش‌نمایش یک گروه (بدون عضویت) با username یا group_id.
     * شیء "group" پاسخ به GroupPreviewInfo تبدیل می‌شود؛ در صورت هر خطا null برمی‌گردد.
     */
    suspend fun getGroupPreview(username: String?, groupId: Long?): GroupPreviewInfo? {
        // Input " @team " becomes "team". A blank name counts as absent.
        val u = username?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
        // A group id of 0 counts as absent.
        val gid = groupId?.takeIf { it != 0L }
        // With neither key present, no request is made.
        if (u == null && gid == null) return null
        return try {
            val response = withAuthRetry(
                { api.getGroupPreview(username = u, groupId = gid) },
                { obj: JsonObject -> obj["message"]?.takeIf { !it.isJsonNull }?.asString ?: "" }
            )
            val obj = response?.body() ?: return null
            val status = obj.get("status")?.asString
            if (status != "success") return null
            val groupObj = obj.getAsJsonObject("group") ?: return null
            // The Gson object is turned back into text because decoding uses
            // kotlinx.serialization.
            json.decodeFromString<GroupPreviewInfo>(groupObj.toString())
        } catch (e: Exception) {
            null
        }
    }

    /** عضویت در گروه عمومی با username یا group_id. */
    suspend fun joinGroup(username: String? = null, groupId: Long? = null): Result<Long> {
        val u = username?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
        val gid = groupId?.takeIf { it != 0L }
        return try {
            if (u == null && gid == null) {
                return Result.failure(Exception("گفتگو یافت نشد"))
            }
            val bodyMap = mutableMapOf<String, Any>().apply {
                u?.let { put("username", it) }
                gid?.let { put("group_id", it) }
            }
            val response = withAuthRetry({
                // The token is fetched inside the block, so every run of the block by
                // withAuthRetry fetches its own.
                val csrf = fetchCsrf()
                api.joinGroup(csrfToken = csrf, body = bodyMap)
            })
            val obj = response?.body() ?: return Result.failure(Exception("خطا در ارتباط با سرور"))
            val status = obj["status"]?.asString
            if (status == "success") {
                // A group_id in the reply takes precedence over the requested one. A join by
                // username only succeeds if the reply carries group_id, since 0 is reported as
                // failure.
                val resultGid = obj["group_id"]?.takeIf { !it.isJsonNull }?.asLong ?: gid ?: 0L
                if (resultGid != 0L) Result.success(resultGid) else Result.failure(Exception("خطا در عضویت"))
            } else {
                val message = obj["message"]?.takeIf { !it.isJsonNull }?.asString ?: "خطا در عضویت"
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** ارسال درخواست عضویت به گروه خصوصی. */
    suspend fun requestJoinGroup(groupId: Long): Result<String> {
        return try {
            val response = withAuthRetry({
                val csrf = fetchCsrf()
                api.requestJoin(groupId, csrfToken = csrf)
            })
            if (response == null) return Result.failure(Exception("خطا در ارتباط با سرور"))
            // A body that cannot be read counts as empty text.
            val body = try { response.body()?.string().orEmpty() } catch (ignored: Exception) { "" }
            if (response.isSuccessful && (body.contains("در حال بررسی") || body.contains("موفقیت"))) {
                return Result.success("درخواست عضویت ارسال شد")
            }
            // Any successful HTTP response counts as sent, whatever its text.
            if (!response.isSuccessful) return Result.failure(Exception("خطا در ارسال درخواست"))
            Result.success("درخواست عضویت ارسال شد")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
