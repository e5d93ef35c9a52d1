/*
 * Cold Flow<String?> of the username: upstream is read only on collect, and each snapshot yields
 * one emission, unchanged names included.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(UsernameFlowCollector(collector))
    }
}
