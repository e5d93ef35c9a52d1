/*
 * Draws the groups icon at a fixed 18 dp size.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The null contentDescription makes accessibility services treat the icon as decorative and skip
 * it.
 */
internal val GroupsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Groups,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
