/*
 * Swaps the attach sheet for the poll creator by clearing one shared flag and setting the other.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowPollCreatorAction(
    private val showAttachSheet: MutableState<Boolean>,
    private val showPollCreator: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachSheet.value = false
        showPollCreator.value = true
    }
}
