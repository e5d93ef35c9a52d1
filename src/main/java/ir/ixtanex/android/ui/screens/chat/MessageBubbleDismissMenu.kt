/*
 * Clears the shared showMenu flag, so composables reading that state stop showing the message
 * menu.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable

/** Closes the message menu. */
@Stable
internal class MessageBubbleDismissMenu(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
