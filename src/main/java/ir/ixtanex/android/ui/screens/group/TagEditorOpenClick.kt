package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/**
 * Click handler whose only effect is setting the shared showTagEditor flag to true.
 */
internal class TagEditorOpenClick(private val showTagEditor: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTagEditor.value = true
    }

}
