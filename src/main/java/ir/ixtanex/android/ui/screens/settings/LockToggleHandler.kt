/*
 * Handles the app-lock switch. Turning it on with a blank or whitespace-only code opens the
 * set-code prompt and saves nothing. Otherwise the new enabled flag is written to
 * PreferencesManager in a coroutine launched on the given scope.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ir.ixtanex.android.data.local.PreferencesManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LockToggleHandler(
    private val scope: CoroutineScope,
    private val lockCode: State<String>,
    private val showSetCode: MutableState<Boolean>,
    private val pm: PreferencesManager,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (value) {
            // Enabling the lock without a code first asks the user to set one
            if (lockCode.value.isBlank()) {
                showSetCode.value = true
            } else {
                scope.launch { pm.setLockEnabled(true) }
            }
        } else {
            // Disabling never checks the code.
            scope.launch { pm.setLockEnabled(false) }
        }
    }
}
