/*
 * Click handler that calls setTheme with "system", using the scope and preferences manager given
 * at construction.
 */
package ir.ixtanex.android.ui.screens.settings

import ir.ixtanex.android.data.local.PreferencesManager
import kotlinx.coroutines.CoroutineScope

internal class SettingsSystemThemeAction(
    private val scope: CoroutineScope,
    private val pm: PreferencesManager,
) : () -> Unit {
    override fun invoke() {
        setTheme(scope, pm, "system")
    }
}
