/*
 * Draws the filled call-end glyph tinted white at a fixed 28 dp size.
 */
package ir.ixtanex.android.ui.screens.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable internal fun CallEndIcon() {
    // A null content description leaves the icon unlabelled for accessibility services.
    Icon(
        Icons.Default.CallEnd,
        null,
        tint = Color.White,
        modifier = Modifier.size(28.dp)
    )
}
