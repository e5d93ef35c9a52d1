/*
 * Cold Flow<Boolean> for the remember flag: upstream is read only once this is collected, and each
 * collection gets its own mapping collector.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RememberEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(RememberEnabledFlowCollector(collector))
    }
}
