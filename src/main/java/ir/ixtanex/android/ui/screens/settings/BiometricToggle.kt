/*
 * Acts as a (Boolean) -> Unit callback that saves the biometric lock choice through
 * PreferencesManager.
 */
package ir.ixtanex.android.ui.screens.settings

import ir.ixtanex.android.data.local.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** فعال/غیرفعال‌کردن قفل زیست‌سنجی در تنظیمات. */
class BiometricToggle(
    private val scope: CoroutineScope,
    private val manager: PreferencesManager,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The write runs in the given scope, so invoke returns immediately and the save is not
        // awaited.
        scope.launch { manager.setBiometricEnabled(value) }
    }
}
