package ir.ixtanex.android

import ir.ixtanex.android.data.local.PreferencesManager
import kotlinx.coroutines.CoroutineScope

/**
 * Block that reads the saved session cookie header; run from MainActivity.onCreate.
 */
internal fun sessionReader(pm: PreferencesManager): suspend CoroutineScope.() -> String? = {
    pm.getSession()
}
