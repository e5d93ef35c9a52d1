/*
 * Draws the back button for the profile top bar. A click calls the supplied onBack, and the icon
 * content comes from ProfileIcons.backIcon.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ProfileTopBarNavIcon(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = ProfileIcons.backIcon
        )
    }
}
