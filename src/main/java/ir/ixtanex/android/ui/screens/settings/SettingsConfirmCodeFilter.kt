/*
 * Change handler for the confirm-code field; each edit also clears any code error.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SettingsConfirmCodeFilter(
    private val confirmCode: MutableState<String>,
    private val codeError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Digits only, first six kept: "12a34567" becomes "123456".
        setConfirmCode(confirmCode, it.filter { c -> c.isDigit() }.take(6))
        setCodeError(codeError, null)
    }
}
