/*
 * Maps each preferences snapshot to the biometric flag, emitting false when the key is absent, so
 * downstream always gets a Boolean.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BiometricEnabledFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_LOCK_BIOMETRIC] ?: false)
    }
}
