/*
 * Closes the checklist creator by setting the shared visibility flag to false each time it is
 * invoked.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class HideChecklistCreator(
    private val showChecklistCreator: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showChecklistCreator.value = false }
}
