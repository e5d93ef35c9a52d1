/*
 * Turns each preferences snapshot into its stored base URL and forwards it, substituting a fixed
 * default URL when no value is stored.
 */
package ir.ixtanex.android.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class BaseUrlMapCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesManager.KEY_BASE_URL] ?: "https://web.example/")
    }
}
