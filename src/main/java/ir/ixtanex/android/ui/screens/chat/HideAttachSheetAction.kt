/*
 * A no-argument callback that closes the attach sheet by setting its shared flag to false.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class HideAttachSheetAction(
    private val showAttachSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachSheet.value = false
    }
}
