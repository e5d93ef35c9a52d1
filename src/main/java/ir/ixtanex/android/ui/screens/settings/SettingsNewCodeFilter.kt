/*
 * Change handler for the new-code field; each edit also clears any code error.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class SettingsNewCodeFilter(
    private val newCode: MutableState<String>,
    private val codeError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Non-digits are dropped, so "9x87" becomes "987"; input past six digits is cut.
        setNewCode(newCode, it.filter { c -> c.isDigit() }.take(6))
        setCodeError(codeError, null)
    }
}
