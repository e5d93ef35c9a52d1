package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold wrapper: nothing reads upstream until this flow is collected.
 *
 * Maps each preferences snapshot to the lock flag; repeated values are not filtered.
 */
class LockEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LockEnabledFlowCollector(collector))
    }
}
