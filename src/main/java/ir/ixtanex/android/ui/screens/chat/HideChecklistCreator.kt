package ir.ixtanex.android.ui.screens.chat

/**
 * Closes the checklist creator by clearing its visibility flag.
 */
internal class HideChecklistCreator(
    private val showChecklistCreator: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showChecklistCreator.value = false }
}
