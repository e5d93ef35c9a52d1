/*
 * Sets the flag that LockEnabledCollector reads, which defaults to false there.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setLockEnabled(enabled: Boolean) {
    this[PreferencesManager.KEY_LOCK_ENABLED] = enabled
}
