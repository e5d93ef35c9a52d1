/*
 * Overwrites only the stored user id and leaves the username and session untouched.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setUserId(id: Long) {
    this[PreferencesManager.KEY_USER_ID] = id
}
