/*
 * Label for the save button that swaps its text for a small progress spinner while a save is
 * running.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.MemberTagSaveLabel(saving: MutableState<Boolean>) {
    // Reading saving.value here makes the composable recompose whenever the flag changes.
    if (saving.value) {
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text("ثبت")
    }
}
