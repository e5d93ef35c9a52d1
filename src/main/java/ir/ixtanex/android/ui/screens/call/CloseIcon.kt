/*
 * Draws the filled close glyph in white with no content description.
 */
package ir.ixtanex.android.ui.screens.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable internal fun CloseIcon() {
    // No size modifier is passed, so the Icon's default size applies.
    Icon(
        Icons.Default.Close,
        null,
        tint = Color.White
    )
}
