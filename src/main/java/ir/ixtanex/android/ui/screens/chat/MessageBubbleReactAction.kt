package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class MessageBubbleReactAction(
    private val showMenu: MutableState<Boolean>,
    private val emoji: String,
    private val onReact: (String) -> Unit,
) : () -> Unit {
    /**
     * Hides the menu first, then reports the stored reaction emoji.
     */
    override fun invoke() {
        showMenu.value = false; onReact(emoji)
    }
}
