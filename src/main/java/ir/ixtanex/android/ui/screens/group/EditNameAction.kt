package ir.ixtanex.android.ui.screens.group

internal class EditNameAction(
    private val info: ir.ixtanex.android.data.model.ChatInfo,
    private val nameDraft: androidx.compose.runtime.MutableState<String>,
    private val nameError: androidx.compose.runtime.MutableState<String?>,
    private val showNameDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Draft and error are reset before the dialog opens, so no stale edit or error appears.
        nameDraft.value = info.name
        nameError.value = null
        showNameDialog.value = true
    }
}
