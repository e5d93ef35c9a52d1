/*
 * Shows a small label for a chat's kind. A kind of "pv" gets the private-chat text; otherwise an
 * isChannel value of 1 gives the channel text, and any other value gives the group text.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ir.ixtanex.android.data.model.ChatPreview

internal class ChatKindLabel(private val preview: ChatPreview) {
    @Composable
    operator fun invoke() {
        Text(
            if (preview.kind == "pv") "گفتگوی خصوصی"
            else if (preview.isChannel == 1) "کانال" else "گروه",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
