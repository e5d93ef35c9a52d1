/*
 * Hides the schedule dialog by clearing the shared showSched flag, and can be passed wherever a ()
 * -> Unit callback is expected.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

class HideScheduleAction(
    private val showSched: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSched.value = false
    }
}
