/*
 * Maps each preferences snapshot to the stored theme string, emitting "system" when KEY_THEME is
 * unset, once per upstream emission.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val theme = value[PreferencesManager.KEY_THEME]
        collector.emit(theme ?: "system")
    }
}
