/*
 * Hides the set-code view by setting showSetCode false; the typed code fields are left untouched.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SettingsHideSetCodeAction(
    private val showSetCode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowSetCode(showSetCode, false)
    }
}
