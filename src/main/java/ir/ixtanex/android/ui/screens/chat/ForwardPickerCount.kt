/*
 * Shows the forward button label with the number of selected chat ids, updating whenever the
 * selection state changes.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ForwardPickerCount(selected: MutableState<Set<Long>>) {
    Text("فوروارد (${selected.value.size})")
}
