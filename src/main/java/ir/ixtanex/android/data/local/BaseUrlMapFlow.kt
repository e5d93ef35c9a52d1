/*
 * Presents a preferences flow as a flow of base URL strings by wrapping each downstream collector
 * in BaseUrlMapCollector at collect time.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlMapFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(BaseUrlMapCollector(collector))
    }
}
