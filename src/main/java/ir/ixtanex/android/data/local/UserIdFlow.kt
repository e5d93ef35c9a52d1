/*
 * Cold Flow<Long> of the user id: collecting it collects upstream through a fresh
 * UserIdFlowCollector, giving one emission per snapshot.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(UserIdFlowCollector(collector))
    }
}
