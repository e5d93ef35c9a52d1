/*
 * Maps each Preferences snapshot from upstream to the biometric-unlock setting, emitting false
 * whenever the key is absent.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether biometric unlock is enabled. */
internal class LockBiometricFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream snapshot, repeated values included.
        upstream.collect { prefs ->
            collector.emit(prefs[PreferencesManager.KEY_LOCK_BIOMETRIC] ?: false)
        }
    }
}
