package ir.ixtanex.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * In Theme.kt these feed LightScheme. DarkScheme takes its colors from IxtanexGlass instead.
 */
val Primary = Color(0xFF3A56D4)
val PrimaryDark = Color(0xFF2D45B8)
val Secondary = Color(0xFF4361EE)
val BackgroundLight = Color(0xFFF1F4F9)
val SurfaceLight = Color(0xFFFFFFFF)
val BackgroundDark = Color(0xFF131722)
val SurfaceDark = Color(0xFF1E2330)

val OnPrimary = Color.White
val Success = Color(0xFF2ECC71)
val ErrorColor = Color(0xFFE74C3C)
