/*
 * Draws the auto-mirrored back arrow, which flips direction in right-to-left layouts, with a
 * content description that screen readers announce.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BackArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "بازگشت",
    )
}
