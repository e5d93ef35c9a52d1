/*
 * Draws a fixed 20dp save icon in the tint the caller passes, with a fixed Persian content
 * description that accessibility services read aloud.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun DocumentSaveIcon(iconTint: Color) {
    Icon(
        Icons.Default.SaveAlt,
        contentDescription = "ذخیره در دانلودها",
        modifier = Modifier.size(20.dp),
        tint = iconTint,
    )
}
