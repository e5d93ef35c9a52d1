/*
 * On invoke, copies the current set of selected ids into a list and passes it to onConfirm.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ForwardPickerConfirm(
    private val onConfirm: (List<Long>) -> Unit,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(selected.value.toList())
    }
}
