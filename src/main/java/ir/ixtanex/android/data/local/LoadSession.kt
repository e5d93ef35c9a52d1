package ir.ixtanex.android.data.local

import ir.ixtanex.android.data.api.ApiClient

/**
 * The saved session cookie header, or null when logged out. The saved server address is loaded
 * first, so the cookies MainActivity restores go to that host.
 */
suspend fun loadSession(pm: PreferencesManager): String? {
    ApiClient.useBaseUrl(pm.getBaseUrl())
    return pm.getSession()
}
