/*
 * Renders the confirm button of the unlock dialog and runs the E2EE step it triggers. On click it
 * hides the dialog, clears the field and sets unlocking, then launches a coroutine on the given
 * scope. Depending on e2eeReady, that coroutine either unlocks existing keys and enrolls this
 * device, or initializes E2EE. Success reloads the device list and failure is reported through
 * e2eeErr.
 */
package ir.ixtanex.android.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnlockSectionContent(
    private val scope: CoroutineScope,
    private val unlockPass: MutableState<String>,
    private val showUnlockDialog: MutableState<Boolean>,
    private val unlocking: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val e2eeReady: MutableState<Boolean>,
    private val devicesLoading: MutableState<Boolean>,
    private val e2eeDevices: MutableState<List<E2eeDeviceRow>>,
    private val e2eeErr: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The passphrase is copied into pass before unlockPass is reset, because the coroutine
        // runs after the field is cleared. A blank passphrase does nothing.
        Button(
            onClick = {
                if (unlockPass.value.isBlank()) return@Button
                val pass = unlockPass.value
                showUnlockDialog.value = false
                unlockPass.value = ""
                unlocking.value = true
                scope.launch {
                    // Existing keys are unlocked and this device enrolled; otherwise E2EE is set up first.
                    val result =
                        if (e2eeReady.value) {
                            repo.e2eeUnlockAndEnroll(pass, IxtanexRepository.defaultDeviceName())
                        } else {
                            repo.e2eeInitialize(pass, IxtanexRepository.defaultDeviceName())
                        }
                    // Reset for both outcomes, which re-enables the button and swaps the spinner
                    // back for the label.
                    unlocking.value = false
                    if (result.isSuccess) {
                        // Set before loadDevices runs, and loadDevices receives this same
                        // e2eeReady state along with the list, loading and error holders.
                        e2eeReady.value = true
                        loadDevices(scope, repo, devicesLoading, e2eeReady, e2eeDevices, e2eeErr)
                        Toast
                            .makeText(
                                ctx,
                                "کلیدها فعال و دستگاه ثبت شد",
                                Toast.LENGTH_SHORT,
                            ).show()
                    } else {
                        // A failure leaves e2eeReady unchanged and records only the exception
                        // message, which may be null.
                        e2eeErr.value = result.exceptionOrNull()?.message
                    }
                }
            },
            enabled = !unlocking.value && unlockPass.value.isNotBlank(),
        ) {
            if (unlocking.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(if (e2eeReady.value) "ثبت" else "فعال\u200cسازی")
            }
        }
    }
}
