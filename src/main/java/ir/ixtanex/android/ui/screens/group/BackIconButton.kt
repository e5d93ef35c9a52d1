/*
 * Composable back button that draws the auto-mirrored back arrow and runs the supplied onBack
 * lambda when tapped.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Implementing the composable function type lets an instance be passed straight into any
 * composable slot parameter.
 */
internal class BackIconButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
        ) {
            // With contentDescription set to null, accessibility services get no spoken label for
            // this button.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
    }
}
