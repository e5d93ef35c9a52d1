/*
 * Forwards KEY_USERNAME from each snapshot as it is; unlike the sibling collectors there is no
 * default, so an absent key emits null.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlowCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_USERNAME])
    }
}
