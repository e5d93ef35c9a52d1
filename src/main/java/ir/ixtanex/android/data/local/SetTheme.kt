/*
 * Stores the theme name that ThemeCollector later reads back for downstream collectors.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setTheme(theme: String) {
    this[PreferencesManager.KEY_THEME] = theme
}
