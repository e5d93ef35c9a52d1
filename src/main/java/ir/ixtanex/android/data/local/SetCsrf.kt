/*
 * Replaces only the stored CSRF token and leaves the other session keys untouched.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setCsrf(token: String) {
    this[PreferencesManager.KEY_CSRF] = token
}
