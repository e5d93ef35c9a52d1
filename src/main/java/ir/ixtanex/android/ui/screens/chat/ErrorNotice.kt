/*
 * Renders a full-width row with a shield icon in the error color, an 8 dp gap, and small
 * error-colored text. The text puts a fixed label in front of the given message.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ErrorNotice(err: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // With no content description, screen readers announce only the text that follows.
        Icon(Icons.Default.Shield, null, modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error)
        // The arrangement is Start, so this Spacer supplies the 8 dp gap that spacedBy gives in
        // BlockedNotice.
        Spacer(Modifier.width(8.dp))
        // err is inserted as given, so an empty string still shows the label. Longer messages are
        // cut at two lines with an ellipsis, which keeps the row's height bounded.
        Text("خطای رمزنگاری: $err", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error, maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
