/*
 * Dismisses the password dialog only when no password change is running; during a request the
 * dialog stays open.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ClosePasswordDialogIfIdle(
    private val changingPassState: MutableState<Boolean>,
    private val showPassDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!changingPassState.value) showPassDialogState.value = false
    }
}
