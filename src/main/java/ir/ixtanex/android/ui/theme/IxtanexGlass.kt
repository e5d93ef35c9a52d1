/*
 * Holds the dark palette as raw ARGB Long constants, which Theme.kt wraps in Color to build
 * DarkScheme, plus translucent white overlays and three corner shapes.
 */
package ir.ixtanex.android.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

// Glass palette values (ARGB) and corner shapes.
object IxtanexGlass {
    const val BG = 0xFF080D18L
    const val SURFACE = 0xFF101A2BL
    const val ELEVATED = 0xFF16243AL
    const val PRIMARY = 0xFF398BFFL
    const val SECONDARY = 0xFF72B8FFL
    const val TEXT = 0xFFF3F7FFL
    const val TEXT_DIM = 0xFF9BAAC2L

    /**
     * Only the alpha byte differs among these three, giving white at rising opacity for the fill,
     * the strong fill and the edge.
     */
    val GlassFill = Color(0x14FFFFFF)
    val GlassFillStrong = Color(0x22FFFFFF)
    val GlassEdge = Color(0x2EFFFFFF)

    val ShapeSmall: Shape = RoundedCornerShape(14.dp)
    val ShapeSurface: Shape = RoundedCornerShape(20.dp)
    val ShapeHero: Shape = RoundedCornerShape(28.dp)
}
