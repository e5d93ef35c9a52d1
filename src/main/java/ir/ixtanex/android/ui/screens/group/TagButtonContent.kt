/*
 * Draws a tag button's row content: a 16dp tag icon, a 6dp gap, then a label.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.Member

@Composable
internal fun RowScope.TagButtonContent(member: Member) {
    // contentDescription is null, so the adjacent text alone labels the button.
    Icon(Icons.Default.LocalOffer, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    // A null, empty or whitespace-only tagName counts as no tag and picks the set label; any other
    // value picks the edit label.
    Text(
        if (member.tagName.isNullOrBlank()) "تعیین تگ" else "ویرایش تگ"
    )
}
