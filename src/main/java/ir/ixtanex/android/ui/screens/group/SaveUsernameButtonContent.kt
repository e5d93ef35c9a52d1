/*
 * Draws the username save button's content in the same way as the name button. It shows a small
 * spinner while a username save is in progress and the save label otherwise.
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

internal class SaveUsernameButtonContent(private val savingUsername: MutableState<Boolean>) :
    @Composable
    (RowScope) -> Unit {
        @Composable
        override fun invoke(button: RowScope) {
            // Because the flag is read during composition, any change to it triggers recomposition
            // and swaps the content.
            if (savingUsername.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("ذخیره")
            }
        }
    }
