/*
 * Forwards the stored lock code from each preferences snapshot, emitting null whenever the key is
 * absent, with no default substituted.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class LockCodeMapCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_LOCK_CODE])
    }
}
