/*
 * Swaps the attach sheet for the location picker by clearing one shared flag and setting the
 * other.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ShowLocationPickerAction(
    private val showAttachSheet: MutableState<Boolean>,
    private val showLocationPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachSheet.value = false
        showLocationPicker.value = true
    }
}
