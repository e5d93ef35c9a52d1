/*
 * Builds the content for one end-to-end-encryption device row in settings: a weighted column with
 * the device name, its platform and a shortened fingerprint, and a status line, plus a revoke
 * button for some rows. The shared MutableState holders are never read here, except revokingId.
 * They are passed unchanged to revokeDeviceAction, and the function it returns runs on each click.
 * revokingId also disables the button of the row being revoked.
 */
package ir.ixtanex.android.ui.screens.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Returns a ColumnScope lambda instead of drawing directly, so the caller places it inside its own
 * Column. take(16) keeps at most 16 characters, so a 40-character fingerprint shows only its first
 * 16, and a shorter one shows whole. A null fingerprint leaves an empty string after the bullet.
 */
internal fun E2eeDeviceRowContent(
    row: E2eeDeviceRow,
    revokingId: MutableState<String?>,
    scope: CoroutineScope,
    repository: IxtanexRepository,
    context: Context,
    devicesLoading: MutableState<Boolean>,
    e2eeReady: MutableState<Boolean>,
    e2eeDevices: MutableState<List<E2eeDeviceRow>>,
    e2eeErr: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = {
            Column(
                Modifier.weight(1f),
                content = {
                    Text(row.name, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        row.platform + " • " + (row.fingerprint?.take(16) ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        (
                            if (row.isCurrent) {
                                "دستگاه فعلی"
                            } else {
                                // For the current device a fixed label replaces this, so
                                // row.status is shown only for other devices.
                                row.status
                            }
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                },
            )
            // Only other devices that are still active can be revoked
            if (!row.isCurrent && row.status == "active") {
                // The button is disabled only while revokingId holds this row's id, so buttons on
                // other rows stay clickable during a revoke. The trailing () invokes the function
                // that revokeDeviceAction returns.
                Button(
                    enabled = !(revokingId.value == row.id),
                    modifier = Modifier.padding(start = 4.dp),
                    content = {
                        DeleteButtonContent(
                            row,
                            revokingId,
                        )
                    },
                    onClick = {
                        revokeDeviceAction(
                            row,
                            scope,
                            repository,
                            context,
                            revokingId,
                            devicesLoading,
                            e2eeReady,
                            e2eeDevices,
                            e2eeErr,
                        )()
                    },
                )
            }
        },
    )
}
