package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

/**
 * Nullable element type: an absent username passes through as null, not a default.
 */
class UsernameFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(UsernameFlowCollector(collector))
    }
}
