/*
 * Stores the lock code string exactly as given within a preferences edit.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setLockCode(code: String) {
    this[PreferencesManager.KEY_LOCK_CODE] = code
}
