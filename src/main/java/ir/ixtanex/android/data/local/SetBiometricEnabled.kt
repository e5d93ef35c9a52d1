/*
 * Stores the biometric-unlock flag in a preferences edit, overwriting any earlier value.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setBiometricEnabled(enabled: Boolean) {
    this[PreferencesManager.KEY_LOCK_BIOMETRIC] = enabled
}
