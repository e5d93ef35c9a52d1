/*
 * Composable title for the delete-or-leave confirmation that shows one of two fixed labels chosen
 * by the isOwner state.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DeleteOrLeaveTitle(
    private val isOwner: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Owners get one label and everyone else gets the other.
        val label = if (isOwner.value) "\u062d\u0630\u0641\u061f" else "\u062e\u0631\u0648\u062c\u061f"
        Text(
            text = label,
        )
    }
}
