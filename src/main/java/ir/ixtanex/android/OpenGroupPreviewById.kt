/*
 * Opens a group preview from a numeric id, passing no username.
 */
package ir.ixtanex.android

import androidx.navigation.NavHostController

private suspend fun MainActivity.openGroupPreviewById(controller: NavHostController, groupId: Long) {
    openGroupPreviewDeepLink(this, controller, null, groupId)
}
