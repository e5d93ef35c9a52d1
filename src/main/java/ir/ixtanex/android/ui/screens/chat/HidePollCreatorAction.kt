/*
 * A no-argument callback that closes the poll creator by setting its shared flag to false.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class HidePollCreatorAction(
    private val showPollCreator: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPollCreator.value = false
    }
}
