/*
 * Adds a red logout row to a profile column. Tapping it launches a coroutine on the given scope
 * that logs out through the repository and then calls onLogout.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.LogoutCategory(
    scope: CoroutineScope,
    repository: IxtanexRepository,
    onLogout: () -> Unit,
) {
    ProfileRow(
        icon = Icons.AutoMirrored.Filled.Logout,
        title = "خروج از حساب",
        tint = MaterialTheme.colorScheme.error,
        last = false,
        onClick = {
            scope.launch {
                repository.logout()
                // Runs only after logout() returns, so if logout throws, the callback is skipped.
                onLogout()
            }
        }
    )
}
