/*
 * Draws the name save button's content: a small spinner while the name save is running, and the
 * save label otherwise.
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

internal class SaveNameButtonContent(private val savingName: MutableState<Boolean>) :
    @Composable
    (RowScope) -> Unit {
        @Composable
        override fun invoke(button: RowScope) {
            // Reading the state during composition makes Compose recompose this content whenever
            // the saving flag changes, which swaps the spinner and the label.
            if (savingName.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("ذخیره")
            }
        }
    }
