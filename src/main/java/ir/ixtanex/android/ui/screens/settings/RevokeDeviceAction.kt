/*
 * Builds a click handler that revokes one device and then reloads the E2EE status and device list
 * in a coroutine. The handler updates the caller's shared spinner, loading, error and list states
 * along the way.
 */
package ir.ixtanex.android.ui.screens.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click handler that revokes the given device. */
internal fun revokeDeviceAction(
    row: E2eeDeviceRow,
    scope: CoroutineScope,
    repo: IxtanexRepository,
    ctx: Context,
    revokingId: MutableState<String?>,
    devicesLoading: MutableState<Boolean>,
    e2eeReady: MutableState<Boolean>,
    e2eeDevices: MutableState<List<E2eeDeviceRow>>,
    e2eeErr: MutableState<String?>,
): () -> Unit = {
    revokeDevice(scope, repo, ctx, revokingId, devicesLoading, e2eeReady, e2eeDevices, e2eeErr, row.id)
}

private fun revokeDevice(
    scope: CoroutineScope,
    repo: IxtanexRepository,
    ctx: Context,
    revokingId: MutableState<String?>,
    devicesLoading: MutableState<Boolean>,
    e2eeReady: MutableState<Boolean>,
    e2eeDevices: MutableState<List<E2eeDeviceRow>>,
    e2eeErr: MutableState<String?>,
    id: String,
) {
    scope.launch {
        // Setting revokingId first makes that row's button show its spinner, and clearing e2eeErr
        // drops any earlier message.
        revokingId.value = id
        e2eeErr.value = null
        try {
            repo.e2eeRevokeDevice(id).getOrThrow()
            devicesLoading.value = true
            val status = repo.e2eeStatus().getOrThrow()
            // Ready only when the status has an enrolled value that is true; a missing field gives
            // false and an empty device list.
            e2eeReady.value = status.get("enrolled")?.asBoolean == true
            if (e2eeReady.value) {
                e2eeDevices.value = e2eeDeviceRows(status)
            } else {
                e2eeDevices.value = emptyList()
            }
        } catch (e: Exception) {
            e2eeErr.value = e.message
        } finally {
            // Runs after success or failure, so the spinner and loading flag are always cleared.
            revokingId.value = null
            devicesLoading.value = false
        }
    }
}
