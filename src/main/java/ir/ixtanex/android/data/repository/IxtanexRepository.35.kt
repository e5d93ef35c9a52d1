package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.IxtanexApi
import java.io.File

class IxtanexRepository(
    private val api: IxtanexApi
) {
    suspend fun tagSet(gid: Long, uid: Long, name: String, color: String, photoFile: File?, removePhoto: Boolean): Result<Unit> {
        return try {
            val res = withAuthRetry({
                // The token is fetched inside the retried block, so each attempt after an auth
                // failure sends a fresh one.
                val csrf = fetchCsrf()
                // A photo change (new file or removal) needs the multipart endpoint
                if (photoFile != null || removePhoto) {
                    api.manageMemberTagsWithPhoto(
                        tagSetParts(gid, uid, csrf, name, color, removePhoto),
                        photoPart(photoFile)
                    )
                } else {
                    val body = mapOf("action" to "set", "group_id" to gid, "user_id" to uid, "name" to name, "color" to color)
                    api.manageMemberTags(csrf, body)
                }
            })
            val j = res?.body()
            // A null body also counts as failure and reports the fallback message.
            if (tagSuccess(j)) Result.success(Unit) else Result.failure(Exception(tagError(j, "خطا در ثبت تگ")))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Any exception, including a network error, collapses to false.
     */
    suspend fun tagRemove(gid: Long, uid: Long): Boolean {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                api.manageMemberTags(csrf, mapOf("action" to "remove", "group_id" to gid, "user_id" to uid))
            })
            tagSuccess(res?.body())
        } catch (_: Exception) { false }
    }

    suspend fun setModerator(gid: Long, uid: Long, isMod: Boolean): Boolean {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                api.setModerator(csrf, mapOf("group_id" to gid, "user_id" to uid, "moderator" to isMod))
            })
            // Only an exact "success" status returns true; a missing body or field returns false.
            res?.body()?.get("status")?.asString == "success"
        } catch (_: Exception) { false }
    }

    suspend fun muteMember(gid: Long, uid: Long, minutes: Int = 0): Boolean {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                val body = mutableMapOf<String, Any>("action" to "mute", "group_id" to gid, "user_id" to uid)
                // Zero or negative minutes leaves the field out, so the default call sends a mute
                // with no duration.
                if (minutes > 0) body["minutes"] = minutes
                api.moderateMember(csrf, body)
            })
            res?.body()?.get("status")?.asString == "success"
        } catch (_: Exception) { false }
    }

}
