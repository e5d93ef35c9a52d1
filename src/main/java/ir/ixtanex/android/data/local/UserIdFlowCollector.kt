/*
 * Emits the stored user id for each snapshot, or 0L when KEY_USER_ID is absent, so downstream
 * never sees null.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlowCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_USER_ID] ?: 0L)
    }
}
