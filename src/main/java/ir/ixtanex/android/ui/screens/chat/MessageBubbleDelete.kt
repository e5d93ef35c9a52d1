/*
 * Menu action that hides the message menu by setting showMenu to false, then calls onDelete.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable

@Stable
internal class MessageBubbleDelete(
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
        onDelete()
    }
}
