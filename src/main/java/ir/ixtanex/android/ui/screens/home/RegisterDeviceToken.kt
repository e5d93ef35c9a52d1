/*
 * Suspends while the repository registers the token, then returns its Boolean result.
 */
package ir.ixtanex.android.ui.screens.home

import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun registerDeviceToken(repository: IxtanexRepository, token: String): Boolean {
    return repository.registerFcmToken(token)
}
