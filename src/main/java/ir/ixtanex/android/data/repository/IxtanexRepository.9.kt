package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import kotlin.text.Regex
import kotlin.text.RegexOption

class IxtanexRepository(
    private val api: IxtanexApi,
    private val prefs: PreferencesManager
) {

    // ── Account Info ───────────────────────────────────────────────────────────

    /**
     * Fetches full profile info for the current user directly from the Ixtanex home page HTML.
     *
     * The home page is parsed with regex to get the username, fullname, avatar,
     * verified/official status, email and badge.
     *
     * Fallback order:
     *   1. Home page HTML (fresh parse)
     *   2. Previously cached account object
     */
    suspend fun getAccountInfo(): AccountInfo? {
        suspend fun cachedOrNull(): AccountInfo? = prefs.getCachedAccount()?.let { c ->
            AccountInfo(c.username, c.fullname, c.profile, c.email,
                c.isVerified, c.isOfficial,
                badgeName = c.badgeName, badgeColor = c.badgeColor,
                badgePhoto = c.badgePhoto, badgeDisplay = c.badgeDisplay)
        }

        return try {
            val html = api.getHomeHtml().body()?.string()
                ?: return cachedOrNull()

            // The capture stops at the first whitespace or tag, so markup after the name is not
            // included.
            val username = Regex("""dash-username">\s*([^<\s]+)""")
                .find(html)?.groupValues?.getOrNull(1)?.trim()
            val fullname = Regex("""dash-fullname">([^<]*)</span>""")
                .find(html)?.groupValues?.getOrNull(1)?.trim() ?: ""
            val profile  = Regex("""<img[^>]*dash-avatar[^>]*>""")
                .find(html)?.value
                ?.let { Regex("""src="([^"]+)"""").find(it)?.groupValues?.getOrNull(1) }
            val username_block = Regex("""dash-username">(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.getOrNull(1) ?: ""
            val profile_block  = Regex("""profUsername">(.*?)</h4>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.getOrNull(1)
            val isVerified = if (username_block.contains("verified_tick") || profile_block?.contains("verified_tick") == true) 1 else 0
            val isOfficial = if (username_block.contains("green_tick")    || profile_block?.contains("green_tick")    == true) 1 else 0
            // Only a non-blank value containing "@" is kept; otherwise the cached email is used.
            val email    = Regex("""fa-envelope"></i>\s*<span>([^<]*)</span>""")
                .find(html)?.groupValues?.getOrNull(1)
                ?.trim()?.takeIf { it.isNotBlank() && it.contains("@") }

            // Neither a username nor a full name was found, so the page is not treated as a
            // profile page and the cached account is returned instead.
            if (username == null && fullname.isEmpty()) return cachedOrNull()

            // Both reads are guarded so a failing cache or badge parse only drops those fields,
            // not the fresh result.
            val cached = try { prefs.getCachedAccount() } catch (e: Exception) { null }
            val own = try { parseOwnBadge(html) } catch (e: Exception) { null }
            val info = AccountInfo(
                username      = username ?: prefs.getUsername() ?: "",
                fullname      = fullname,
                profile       = profile,
                email         = email ?: cached?.email,
                isVerified    = isVerified != 0 || cached?.isVerified == true,
                isOfficial    = isOfficial != 0 || cached?.isOfficial == true,
                badgeName     = own?.name,
                badgeIcon     = own?.icon,
                badgeColor    = own?.color,
                badgePhoto    = own?.photo,
                badgeDisplay  = own?.display,
            )
            // badgeIcon is not cached, so a cached fallback never carries an icon.
            prefs.cacheAccount(info.username, info.fullname, info.profile, info.email, info.isVerified, info.isOfficial,
                badgeName = info.badgeName, badgeColor = info.badgeColor,
                badgePhoto = info.badgePhoto, badgeDisplay = info.badgeDisplay)
            info
        } catch (e: Exception) {
            // Any failure, network or parsing, yields the cached account or null.
            cachedOrNull()
        }
    }

    // Reads [key] as a string ("" when it is JSON null); [fallback] when the key is absent.
    private fun JsonObject.badgeStr(key: String, fallback: String? = null): String? =
        if (has(key)) get(key)?.takeIf { !it.isJsonNull }?.asString ?: "" else fallback

}
