package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Emits the stored user id for every upstream preferences snapshot.
 */
class UserIdFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<Long> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Long>) {
        upstream.collect(UserIdFlowCollector(collector))
    }
}
