/*
 * Turns every preferences snapshot into the lock flag, emitting false when KEY_LOCK_ENABLED is
 * unset; identical values still pass through.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LockEnabledFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_LOCK_ENABLED] ?: false)
    }
}
