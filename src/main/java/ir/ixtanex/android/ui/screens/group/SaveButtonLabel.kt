/*
 * Picks the save button's content from the savingUsername flag: a 16 dp spinner with a 2 dp stroke
 * while a save runs, otherwise a fixed text label.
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
fun RowScope.SaveButtonLabel(savingUsername: MutableState<Boolean>) {
    // Reading the state's value here makes the label recompose whenever the flag flips.
    if (savingUsername.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("ذخیره")
    }
}
