/*
 * A function object that writes each new text value into the shared passphrase state.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.runtime.MutableState

internal class UnlockPassChangeHandler(
    private val unlockPass: MutableState<String>,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        unlockPass.value = it
    }
}
