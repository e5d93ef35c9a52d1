/*
 * Renders the send button's content: a small spinner while the sending flag is true, otherwise the
 * text label. Reading the flag here makes the button swap content whenever it changes.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ShareSendLabel(sending: MutableState<Boolean>) {
    if (sending.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("ارسال")
    }
}
