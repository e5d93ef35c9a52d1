package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Theme mode from DataStore, "system" when unset.
 *
 * Emits once per preferences emission, so an unchanged theme may repeat.
 */
class ThemeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Each collect starts a fresh upstream collection, emitting one theme per preferences
     * snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ThemeFlowCollector(collector))
    }
}
