/*
 * Turns each preferences snapshot into a cached account record, or into null when no username is
 * stored, and forwards the result to the wrapped collector.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class CachedAccountMapCollector(
    private val collector: FlowCollector<AccountInfoCached?>,
    private val manager: PreferencesManager,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val username = value[PreferencesManager.KEY_USERNAME]
        // Whether a username is stored decides whether any account exists; without one, every
        // other account key is ignored and null is emitted.
        val cached = if (username != null) {
            // Optional text fields treat an empty stored string like a missing key, so both become
            // null; fullname falls back to an empty string and both flags to false.
            AccountInfoCached(
                username = username,
                fullname = value[manager.KEY_FULLNAME].orEmpty(),
                profile = value[manager.KEY_PROFILE]?.takeIf { it.isNotEmpty() },
                email = value[manager.KEY_EMAIL]?.takeIf { it.isNotEmpty() },
                isVerified = value[manager.KEY_VERIFIED] ?: false,
                isOfficial = value[manager.KEY_OFFICIAL] ?: false,
                badgeName = value[manager.KEY_BADGE_NAME]?.takeIf { it.isNotEmpty() },
                badgeColor = value[manager.KEY_BADGE_COLOR]?.takeIf { it.isNotEmpty() },
                badgePhoto = value[manager.KEY_BADGE_PHOTO]?.takeIf { it.isNotEmpty() },
                badgeDisplay = value[manager.KEY_BADGE_DISPLAY]?.takeIf { it.isNotEmpty() },
            )
        } else {
            null
        }
        collector.emit(cached)
    }
}
