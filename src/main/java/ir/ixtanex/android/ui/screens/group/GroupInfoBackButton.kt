/*
 * Renders an auto-mirrored back arrow inside an icon button that calls the caller's onBack when
 * clicked.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button of the group info top bar.
 */


@Composable
internal fun GroupInfoBackButton(onBack: () -> Unit) {
    // The null content description gives the icon no spoken label.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
}
