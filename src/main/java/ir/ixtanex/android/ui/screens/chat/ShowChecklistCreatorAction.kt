/*
 * Swaps the attach sheet for the checklist creator by clearing one shared flag and setting the
 * other.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowChecklistCreatorAction(
    private val showAttachSheet: MutableState<Boolean>,
    private val showChecklistCreator: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachSheet.value = false
        showChecklistCreator.value = true
    }
}
