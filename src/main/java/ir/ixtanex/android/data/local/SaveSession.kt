/*
 * Writes cookie, CSRF token, user id and username in one preferences edit, so all four are stored
 * together.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveSession(
    cookie: String,
    csrf: String,
    userId: Long,
    username: String
) {
    this[PreferencesManager.KEY_SESSION] = cookie
    this[PreferencesManager.KEY_CSRF] = csrf
    this[PreferencesManager.KEY_USER_ID] = userId
    this[PreferencesManager.KEY_USERNAME] = username
}
