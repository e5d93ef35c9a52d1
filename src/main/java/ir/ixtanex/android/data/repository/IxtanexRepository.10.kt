package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.BotCommand
import ir.ixtanex.android.data.model.ChatInfo
import kotlinx.serialization.json.Json

class IxtanexRepository(
    private val api: IxtanexApi,
    private val prefs: PreferencesManager,
    private val json: Json,
) {

    // Extracts the signed-in user's badge from the dashboard HTML.
    private fun parseOwnBadge(html: String): OwnBadge? {
        val marker = "dash-username\">"
        var p = html.indexOf(marker)
        if (p < 0) return null

        // Only the first 1500 characters after the marker are searched, so a badge placed further
        // away is not found.
        val window = html.substring(p, minOf(html.length, p + 1500))

        val fullNameEnd = window.indexOf("dash-fullname")
        // Cutting at "dash-fullname" keeps the badge search from reaching the full-name element
        // that follows.
        val region = if (fullNameEnd > 0) window.substring(0, fullNameEnd) else window

        val bStart = region.indexOf("<span class=\"user-badge")
        if (bStart < 0) return null
        val badge = region.substring(bStart, minOf(region.length, bStart + 900))

        // Background and the photo-only flag are read only from the badge's opening tag, not from
        // its children.
        val head = badge.substringBefore('>')
        val badgeBg = Regex("background:([^\";]+)").find(head)?.groupValues?.getOrNull(1)?.trim()
        val photoOnly = head.contains("photo-only")

        val imageUrl = Regex("<img[^>]*src=\"([^\"]+)\"").find(badge)?.groupValues?.getOrNull(1)?.trim()

        var fullName = Regex("<span>([^<]*)</span>").find(badge)?.groupValues?.getOrNull(1)?.trim()
        if (fullName.isNullOrEmpty()) {
            fullName = Regex("title=\"([^\"]*)\"").find(head)?.groupValues?.getOrNull(1)?.trim()
        }
        fullName = fullName?.decodeHtmlEntities()?.trim()

        var suffix: String? = null
        // Without an image, the badge text is split: if it ends with the full name, the part
        // before it becomes the suffix. For example, "★ Ali" with name "Ali" gives suffix "★".
        if (imageUrl.isNullOrEmpty()) {
            val afterSpan = Regex(">([^<>]*)$").find(head)?.groupValues?.getOrNull(1)?.trim()
                ?: badge.substringAfter('>').substringBefore('<').trim()
            if (afterSpan.isNotBlank()) {
                if (!fullName.isNullOrEmpty() && afterSpan.endsWith(fullName!!)) {
                    suffix = afterSpan.removeSuffix(fullName).trim().ifEmpty { null }
                } else if (fullName.isNullOrEmpty()) {
                    fullName = afterSpan.ifEmpty { null }
                }
            }
        }

        // A badge needs at least a name or an image.
        if (fullName.isNullOrEmpty() && imageUrl.isNullOrEmpty()) return null

        return OwnBadge(
            fullName?.takeIf { it.isNotEmpty() },
            badgeBg?.takeIf { it.isNotEmpty() },
            imageUrl?.takeIf { it.isNotEmpty() },
            if (photoOnly) "photo" else "full",
            suffix?.takeIf { it.isNotEmpty() },
        )
    }

    private fun String.decodeHtmlEntities(): String =
        replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&#39;", "'")

    suspend fun getBotCommands(groupId: Long): List<BotCommand> = try {
        val response = withAuthRetry {
            api.getBotCommands(groupId)
        }

        val element = response?.body()?.get("commands")
        if (element != null && element.isJsonArray) {
            element.asJsonArray.mapNotNull { item ->
                if (item is JsonObject) {
                    json.decodeFromString<BotCommand>(item.toString())
                } else {
                    null
                }
            }
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun getChatInfo(gid: Long): ChatInfo? = try {
        val response = withAuthRetry { api.getChatInfo(gid) }
        val body = response?.body()
        // A body carrying an "error" key counts as no info.
        if (body == null || !body.isJsonObject || body.asJsonObject.has("error")) {
            null
        } else {
            val info = json.decodeFromString<ChatInfo>(body.toString())
            if (info.myId != 0L) {
                // A stored user id is set once and never overwritten. A myId of 0 is ignored.
                if (prefs.getUserId() == 0L) {
                    prefs.setUserId(info.myId)
                }
            }
            info
        }
    } catch (e: Exception) {
        null
    }
}
