/*
 * Closes the location picker by setting its shared visibility flag to false.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class DismissLocationPicker(private val showLocationPicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLocationPicker.value = false
    }
}
