/*
 * Dismisses the username dialog, but does nothing while savingUsername is true, so the dialog
 * cannot close during a save.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class DismissUsernameDialogAction(
    private val savingUsername: MutableState<Boolean>,
    private val showUsernameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!savingUsername.value) showUsernameDialog.value = false
    }


}
