/*
 * Presents a preferences flow as a flow of cached accounts or null; each collect call wraps its
 * collector in CachedAccountMapCollector, which reads keys through the manager.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CachedAccountMapFlow(
    private val upstream: Flow<Preferences>,
    private val manager: PreferencesManager,
) : Flow<AccountInfoCached?> {

    override suspend fun collect(collector: FlowCollector<AccountInfoCached?>) {
        upstream.collect(CachedAccountMapCollector(collector, manager))
    }
}
