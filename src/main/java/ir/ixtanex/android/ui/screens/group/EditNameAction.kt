/*
 * Action that prepares and opens the rename dialog by resetting its shared draft and error state.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo

internal class EditNameAction(
    private val info: ChatInfo,
    private val nameDraft: MutableState<String>,
    private val nameError: MutableState<String?>,
    private val showNameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Seeding the draft from info.name and clearing any previous error keeps edits or errors
        // from an earlier, cancelled attempt from showing again.
        nameDraft.value = info.name
        nameError.value = null
        showNameDialog.value = true
    }
}
