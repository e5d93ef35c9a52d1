/*
 * Handles edits to the current password field: it stores the typed text and clears any earlier
 * error or server message.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class CurPassChangeAction(
    private val curPassState: MutableState<String>,
    private val passMsgState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        curPassState.value = it
        passMsgState.value = null
    }
}
