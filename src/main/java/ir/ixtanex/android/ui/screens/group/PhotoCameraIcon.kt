/*
 * Draws a white 16 dp camera icon inside 4 dp of padding, so it takes up 24 dp square in total.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Padding comes before size in the modifier chain, so the 4 dp sits outside the 16 dp glyph (4 +
 * 16 + 4 = 24); the white tint stays the same under any theme.
 */
internal val PhotoCameraIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.PhotoCamera,
        contentDescription = null,
        modifier = Modifier
            .padding(4.dp)
            .size(16.dp),
        tint = Color.White,
    )
}
