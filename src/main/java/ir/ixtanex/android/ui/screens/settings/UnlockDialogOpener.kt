/*
 * A no-argument callback that shows the unlock dialog by setting the shared Compose state to true.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

/** باز‌کردن دیالوگ رفع قفل. */
class UnlockDialogOpener(private val showUnlockDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showUnlockDialog.value = true }
}
