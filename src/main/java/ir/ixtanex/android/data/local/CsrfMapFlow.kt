/*
 * Presents a preferences flow as a flow of CSRF values; each collect call wraps its collector in
 * CsrfMapCollector, so mapping happens per subscriber.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CsrfMapFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CsrfMapCollector(collector))
    }
}
