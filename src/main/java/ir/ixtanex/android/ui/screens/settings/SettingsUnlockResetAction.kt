/*
 * Dismiss callback for the unlock dialog: hides it and empties the entered password so the next
 * open starts blank.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SettingsUnlockResetAction(
    private val showUnlockDialog: MutableState<Boolean>,
    private val unlockPass: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setShowUnlockDialog(showUnlockDialog, false)
        setUnlockPass(unlockPass, "")
    }
}
