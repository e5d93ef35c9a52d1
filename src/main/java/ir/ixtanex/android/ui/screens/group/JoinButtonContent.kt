/*
 * Fills the join button's row. While the shared joining flag is true it shows a small spinner;
 * otherwise it shows an icon, a gap and a label. Reading joining.value during composition makes
 * the button redraw whenever the join state flips. The rowScope argument is unused.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.GroupPreviewInfo

internal class JoinButtonContent(
    private val info: GroupPreviewInfo,
    private val joining: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope)
: Unit {
        // The spinner and icon are both 18dp, so the button keeps its size when the state
        // switches.
        if (joining.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.Login, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            // The label's last word is chosen by info.isChannel, so the same button serves both
            // channels and groups.
            Text("عضویت در " + if (info.isChannel) "کانال" else "گروه")
        }
    }
}
