/*
 * Sets the shared showInviteUser state to false each time it is invoked.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class InviteUserDismiss(
    private val showInviteUser: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInviteUser.value = false
    }
}
