/*
 * Reads the theme and app lock preferences as Compose state, chooses dark or light mode from the
 * saved theme, and passes the lock values to MainActivityContent inside IxtanexTheme.
 */
package ir.ixtanex.android

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.ui.theme.IxtanexTheme

/**
 * Root content set from MainActivity.onCreate: applies the saved theme and passes the
 * app lock settings on to the screen content.
 */
@Composable
internal fun MainActivityRoot(
    pm: PreferencesManager,
    activity: MainActivity,
    start: String
) {
    // Until the flow emits, "system" makes the theme follow the device setting.
    val theme by pm.getThemeFlow()
        .collectAsState(
            initial = "system"
        )
    val lockEnabled by pm.getLockEnabledFlow().collectAsState(
        initial = false
    )
    val lockCode by pm.getLockCodeFlow().collectAsState(initial = "")
    val lockBiometric by pm.getLockBiometricFlow().collectAsState(
        initial = false
    )
    // remember keeps this flag across recompositions; passing the MutableState itself lets the
    // content share the same flag.
    val lockPrompted = remember { mutableStateOf(false) }

    // Reset the prompt state when the lock setting changes
    LaunchedEffect(lockEnabled) {
        // Only turning the lock off clears the flag; turning it on leaves it as it was.
        if (!lockEnabled) {
            lockPrompted.value = false
        }
    }

    // Only "dark" and "light" force a mode; any other value, "system" included, uses
    // isSystemInDarkTheme().
    IxtanexTheme(
        darkTheme = when (theme) {
            "dark" -> true;
            "light" -> false;
            else -> isSystemInDarkTheme()
        },
        content = {
            MainActivityContent(
                activity = activity,
                start = start,
                lockEnabled = lockEnabled,
                lockCode = lockCode,
                lockPrompted = lockPrompted,
                lockBiometric = lockBiometric
            )
        }
    )
}
