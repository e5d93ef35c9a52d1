/*
 * Fills the request-membership button's row from the shared requesting flag. While the flag is
 * true it shows an 18dp spinner; otherwise it shows a send icon, an 8dp gap and a fixed label. The
 * spinner and icon share one size, so the button does not resize. The rowScope argument is unused.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RequestButtonContent(
    private val requesting: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope)
: Unit {
        // Reading the state here makes the button recompose whenever a request starts or ends.
        if (requesting.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.Send, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("درخواست عضویت")
        }
    }
}
