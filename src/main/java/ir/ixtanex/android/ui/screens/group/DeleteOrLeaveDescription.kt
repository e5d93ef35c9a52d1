/*
 * Composable body text for the delete-or-leave confirmation, picking one of two fixed messages by
 * whether the current user owns the chat.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class DeleteOrLeaveDescription(
    private val isOwner: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading isOwner.value during composition subscribes this composable, so the text
        // switches as soon as the flag changes.
        val text =
            if (isOwner.value) {
                "\u0628\u0627 \u062d\u0630\u0641\u060c \u0647\u0645\u0647\u0654 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627 \u0648 \u0627\u0639\u0636\u0627 \u067e\u0627\u06a9 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f."
            } else {
                "\u0622\u06cc\u0627 \u0645\u0637\u0645\u0626\u0646 \u0647\u0633\u062a\u06cc\u062f\u061f"
            }
        Text(
            text = text,
        )
    }
}
