/*
 * Wraps an icon button with a back arrow as a composable lambda, so screens can pass it where a
 * navigation-icon slot is expected; clicking it runs onBack.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke()
: Unit {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Default.ArrowBack, contentDescription = null) },
        )
    }
}
