/*
 * Turns each preferences snapshot into the lock-enabled flag and forwards it downstream.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LockEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key counts as disabled, so downstream always gets a value.
        downstream.emit(value[PreferencesManager.KEY_LOCK_ENABLED] ?: false)
    }
}
