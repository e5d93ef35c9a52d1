/*
 * Maps each preferences snapshot to its theme name and forwards it downstream.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Even when no theme has been saved, collectors still get a value.
        val theme = value[PreferencesManager.KEY_THEME] ?: "system"
        downstream.emit(theme)
    }
}
