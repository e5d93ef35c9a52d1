/*
 * Closes the name dialog on dismissal, but ignores dismissal while a name save is still running.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class DismissNameDialogAction(
    private val savingName: MutableState<Boolean>,
    private val showNameDialog: MutableState<Boolean>,
) : () -> Unit {
        override fun invoke() {
            if (!savingName.value) showNameDialog.value = false
        }
    }
