/*
 * Defines the app's Material 3 theme from two color schemes: a light one built from the Color.kt
 * constants and a dark one built from IxtanexGlass. IxtanexTheme picks one by a flag that defaults
 * to the system dark setting. It then wraps content in MaterialTheme with that scheme and the
 * Typography from Type.kt. Composables under it read these colors and text styles through
 * MaterialTheme. Roles not passed to lightColorScheme or darkColorScheme keep the library
 * defaults.
 */
package ir.ixtanex.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * onPrimary, onSecondary and onError use Color.White directly rather than the OnPrimary constant,
 * which holds the same value. Tertiary and the surfaceContainer roles are not set here, so in
 * light mode they fall back to library defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE3FB),
    onPrimaryContainer = Color(0xFF0B1A6B),
    secondary = Secondary,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDEE7FF),
    onSecondaryContainer = Color(0xFF0C2359),
    background = BackgroundLight,
    onBackground = Color(0xFF1C1E24),
    surface = SurfaceLight,
    onSurface = Color(0xFF1C1E24),
    surfaceVariant = Color(0xFFE3E8F2),
    onSurfaceVariant = Color(0xFF2F3036),
    error = ErrorColor,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF6B6E7A),
    outlineVariant = Color(0xFFD0D4E0),
)

/**
 * The dark palette is built from IxtanexGlass. The surfaceContainer roles are set explicitly so
 * containers match the glass surface tones instead of library defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(IxtanexGlass.PRIMARY),
    onPrimary = Color(0xFF06111F),
    primaryContainer = Color(IxtanexGlass.ELEVATED),
    onPrimaryContainer = Color(0xFFBBD8FF),
    secondary = Color(IxtanexGlass.SECONDARY),
    onSecondary = Color(0xFF06111F),
    secondaryContainer = Color(IxtanexGlass.ELEVATED),
    onSecondaryContainer = Color(0xFFCFE6FF),
    tertiary = Color(0xFF8FD0FF),
    background = Color(IxtanexGlass.BG),
    onBackground = Color(IxtanexGlass.TEXT),
    surface = Color(IxtanexGlass.SURFACE),
    onSurface = Color(IxtanexGlass.TEXT),
    surfaceVariant = Color(IxtanexGlass.ELEVATED),
    onSurfaceVariant = Color(IxtanexGlass.TEXT_DIM),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF43536F),
    outlineVariant = Color(0xFF223050),
    surfaceContainer = Color(IxtanexGlass.SURFACE),
    surfaceContainerHigh = Color(IxtanexGlass.ELEVATED),
    surfaceContainerLow = Color(0xFF0C1424),
)

/**
 * Callers can pass darkTheme to force a scheme. Otherwise it follows the device setting, which is
 * read again on each recomposition.
 */
@Composable
fun IxtanexTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        typography = Typography,
        content = content,
    )
}
