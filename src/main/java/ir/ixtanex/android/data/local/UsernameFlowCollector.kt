package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

class UsernameFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No fallback, so downstream must handle null when the key is unset.
        collector.emit(value[PreferencesManager.KEY_USERNAME])
    }
}
