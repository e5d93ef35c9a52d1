/*
 * Emits the remember flag for each preferences snapshot, with false used for an absent key;
 * repeated values are not filtered.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RememberEnabledFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_REMEMBER_FLAG] ?: false)
    }
}
