/*
 * Draws a 22 dp download icon whose tint depends on the isMe flag, so it stays visible on either
 * kind of bubble.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DownloadIcon(private val isMe: Boolean) {
    @Composable
    operator fun invoke() {
        // Arguments are positional: image vector, content description, size modifier, then tint.
        Icon(
            Icons.Default.Download,
            "\u062f\u0627\u0646\u0644\u0648\u062f \u0648\u06cc\u062f\u06cc\u0648",
            Modifier.size(22.dp),
            // The tint is white when isMe and the theme's primary color otherwise.
            if (isMe) Color.White else MaterialTheme.colorScheme.primary,
        )
    }
}
