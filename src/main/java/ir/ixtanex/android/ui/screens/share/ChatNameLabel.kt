/*
 * Displays a chat's name on a single line and cuts longer names off with an ellipsis, so every
 * list row stays one line tall.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import ir.ixtanex.android.data.model.ChatPreview

internal class ChatNameLabel(private val preview: ChatPreview) {
    @Composable
    operator fun invoke() {
        Text(
            preview.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
