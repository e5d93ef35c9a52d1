package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DownloadIcon(private val isMe: Boolean): Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, key1: Int) {
        // When the composer reports skipping and the flags allow it, drawing is skipped. isMe is
        // fixed for each instance.
        if ((key1 and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2083548509,
                key1,
                -1,
                "ir.ixtanex.android.ui.screens.chat.MessageBubble.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:2596)"
            )
        }
        val imageVector = Icons.Default.Download
        val contentDescription = "\u062f\u0627\u0646\u0644\u0648\u062f \u0648\u06cc\u062f\u06cc\u0648"
        val modifier = Modifier.size(22.dp)
        composer.startReplaceableGroup(-219937744)
        // The tint is white when isMe and the theme's primary color otherwise. The theme read
        // stays inside its own replaceable group.
        val tint = if (isMe) Color.White else MaterialTheme.colorScheme.primary
        composer.endReplaceableGroup()
        Icon(imageVector, contentDescription, modifier, tint, composer, 432, 0)
        // This trace end closes the trace start above, under the same isTraceInProgress check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
