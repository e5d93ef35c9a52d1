/*
 * Exposes the biometric flag as a cold Flow<Boolean>: each collect wraps the downstream collector
 * and forwards every preferences snapshot, unfiltered.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BiometricEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BiometricEnabledFlowCollector(collector))
    }
}
