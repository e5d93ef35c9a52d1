/*
 * Change handler that writes every edit of the checklist title straight into its state.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

private class ChecklistTitleChange(private val titleState: MutableState<String>) : (String) -> Unit {
    override fun invoke(newTitle: String) {
        titleState.value = newTitle
    }
}
