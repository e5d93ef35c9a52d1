/*
 * Draws the inside of a device row's delete button, showing a small progress spinner or an
 * error-tinted delete icon depending on which device id the shared revokingId state holds.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button content: a spinner while this device is being revoked, otherwise a delete icon. */
@Composable
internal fun RowScope.DeleteButtonContent(row: E2eeDeviceRow, revokingId: MutableState<String?>) {
    // Only the row whose id equals revokingId shows the spinner, so other rows keep their icon
    // while one revoke runs.
    if (revokingId.value == row.id) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
}
