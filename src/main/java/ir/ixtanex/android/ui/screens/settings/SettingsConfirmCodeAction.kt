/*
 * Confirm handler for a new lock code: validates the entry, shows an error and stops on failure,
 * else launches saveLockCode on scope.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.local.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsConfirmCodeAction(
    private val scope: CoroutineScope,
    private val newCode: MutableState<String>,
    private val codeError: MutableState<String?>,
    private val confirmCode: MutableState<String>,
    private val pm: PreferencesManager,
    private val showSetCode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Codes under four characters fail, e.g. "123"; the input filters already cap entries at
        // six.
        if (getNewCode(newCode).length < 4) { setCodeError(codeError, "کد حداقل ۴ رقم"); return }
        // A mismatch fails, e.g. "1234" against "1243".
        if (getNewCode(newCode) != getConfirmCode(confirmCode)) { setCodeError(codeError, "تکرار کد مطابقت ندارد"); return }
        scope.launch { saveLockCode(pm, newCode, showSetCode, confirmCode) }
    }
}
