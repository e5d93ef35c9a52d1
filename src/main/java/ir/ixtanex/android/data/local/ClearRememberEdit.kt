/*
 * Removes the remembered username and password from a mutable preferences edit and explicitly
 * stores false in the remember flag.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearRememberEdit(prefs: MutablePreferences) {
    prefs.remove(PreferencesManager.KEY_REMEMBER_USER)
    prefs.remove(PreferencesManager.KEY_REMEMBER_PASS)
    prefs[PreferencesManager.KEY_REMEMBER_FLAG] = false
}
