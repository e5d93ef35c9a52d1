/*
 * Opens a group preview from a username, passing 0 as the group id.
 */
package ir.ixtanex.android

import androidx.navigation.NavHostController

private suspend fun MainActivity.openGroupPreviewByUsername(controller: NavHostController, username: String) {
    openGroupPreviewDeepLink(this, controller, username, 0L)
}
