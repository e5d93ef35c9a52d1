/*
 * Handles edits to the new password field: it stores the typed text and clears any earlier error
 * or server message.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class NewPassChangeAction(
    private val newPassState: MutableState<String>,
    private val passMsgState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPassState.value = it
        passMsgState.value = null
    }
}
