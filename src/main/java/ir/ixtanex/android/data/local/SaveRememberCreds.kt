/*
 * Records or clears the remembered username inside a preferences edit, keeping the remember flag
 * in step with it.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.saveRememberCreds(remember: Boolean, username: String) {
    if (remember) {
        this[PreferencesManager.KEY_REMEMBER_USER] = username
        this[PreferencesManager.KEY_REMEMBER_FLAG] = true
    } else {
        // Unchecking removes the username rather than blanking it.
        this.remove(PreferencesManager.KEY_REMEMBER_USER)
        this[PreferencesManager.KEY_REMEMBER_FLAG] = false
    }
    // Any stored password is cleared in both cases
    this.remove(PreferencesManager.KEY_REMEMBER_PASS)
}
