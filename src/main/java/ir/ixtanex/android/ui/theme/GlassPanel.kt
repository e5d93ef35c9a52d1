/*
 * Draws a Surface in the theme's surface color with a one dp outline and the given shape. An inner
 * Box then paints IxtanexGlass.GlassFill over that color behind the content.
 */
package ir.ixtanex.android.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * A card on the theme's surface, tinted with the glass fill and outlined.
 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = IxtanexGlass.ShapeSurface,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The fill is inside the Surface, so the Surface clips it to the panel's shape.
        Box(Modifier.background(IxtanexGlass.GlassFill)) { content() }
    }
}
