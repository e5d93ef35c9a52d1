/*
 * Wraps loadDevices under a second name, passing the scope, repository and all four state holders
 * through unchanged and in the same order.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal fun loadDevicesOnStart(
    scope: CoroutineScope,
    repo: IxtanexRepository,
    devicesLoading: MutableState<Boolean>,
    e2eeReady: MutableState<Boolean>,
    e2eeDevices: MutableState<List<E2eeDeviceRow>>,
    e2eeErr: MutableState<String?>
) {
    loadDevices(scope, repo, devicesLoading, e2eeReady, e2eeDevices, e2eeErr)
}
