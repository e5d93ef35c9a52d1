package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The stored lock code, or an empty string when none is set.
 */
internal class LockCodeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Emits once per upstream Preferences snapshot; an absent key becomes "", so collectors never
     * receive null.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs -> collector.emit(prefs[PreferencesManager.KEY_LOCK_CODE] ?: "") }
    }
}
