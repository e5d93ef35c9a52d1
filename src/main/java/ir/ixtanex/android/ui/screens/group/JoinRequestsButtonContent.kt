/*
 * Lays out button content as a 16 dp pending-actions icon, a 4 dp spacer and a text label, in the
 * same arrangement as InviteButtonContent.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As a RowScope extension it fits any Row-based content slot; with a null description, screen
 * readers skip the icon and announce only the label.
 */
internal val JoinRequestsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.PendingActions,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text("درخواست‌ها")
}
