package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

private class DismissUsernameDialogAction(
    private val savingUsername: MutableState<Boolean>,
    private val showUsernameDialog: MutableState<Boolean>,
) : () -> Unit {
        override fun invoke() {
            // Ignored while saving, so the dialog cannot close mid-request.
            if (!savingUsername.value) showUsernameDialog.value = false
        }
    }
