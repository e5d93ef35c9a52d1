/*
 * Suspending save of a lock code: stores newCode's value, enables the lock, then hides the
 * set-code view and empties both code fields.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.local.PreferencesManager

suspend fun saveLockCode(
    pm: PreferencesManager,
    newCode: MutableState<String>,
    showSetCode: MutableState<Boolean>,
    confirmCode: MutableState<String>
) {
    pm.setLockCode(getNewCode(newCode))
    pm.setLockEnabled(true)
    setShowSetCode(showSetCode, false)
    setNewCode(newCode, "")
    setConfirmCode(confirmCode, "")
}
