/*
 * Fills the submit button's row with either a small spinner or the create label. The choice
 * follows the shared loading flag, which CreateGroupSubmitClick sets around the repository call.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.CreateGroupSubmitButtonContent(loading: MutableState<Boolean>) {
                // At 18dp with a 2dp stroke, the spinner takes the label's place inside the button
                // row.
                if (loading.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("ساخت", style = MaterialTheme.typography.labelLarge)
}
