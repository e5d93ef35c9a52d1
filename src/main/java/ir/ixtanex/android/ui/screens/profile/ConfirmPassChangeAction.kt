/*
 * Handles edits to the confirmation password field: it stores the typed text and clears any
 * earlier error or server message.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class ConfirmPassChangeAction(
    private val confirmPassState: MutableState<String>,
    private val passMsgState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmPassState.value = it
        passMsgState.value = null
    }
}
