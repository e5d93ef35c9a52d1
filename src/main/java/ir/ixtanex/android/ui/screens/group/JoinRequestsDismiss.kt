/*
 * Sets the shared showJoinRequests state to false each time it is invoked.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

internal class JoinRequestsDismiss(
    private val showJoinRequests: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showJoinRequests.value = false
    }
}
