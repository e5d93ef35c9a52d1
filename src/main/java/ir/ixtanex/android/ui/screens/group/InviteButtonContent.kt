/*
 * Builds button row content: a 16 dp person-add icon, a 4 dp gap, then a text label.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a RowScope extension it can be passed directly as the content of a Material 3 Button; the
 * icon's null description means screen readers announce only the text label.
 */
internal val InviteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.PersonAdd,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text("دعوت")
}
