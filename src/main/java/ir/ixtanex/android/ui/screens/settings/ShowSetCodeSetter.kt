/*
 * No-argument callback that opens the set-code prompt by setting the shared showSetCode flag.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class ShowSetCodeSetter(
    private val showSetCode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSetCode.value = true
    }
}
