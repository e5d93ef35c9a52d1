/*
 * Draws a one-row banner for the current pin: an icon, the pinner's username above the message
 * text cut to one line, and a close button. The close button never writes pinnedMessage itself. It
 * launches pinMessage in the given scope with the repository, group id, current pin and that
 * shared state, so any change to what the banner shows comes from that call.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ir.ixtanex.android.data.model.PinnedMessage
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PinnedMessageBar(
    pin: PinnedMessage,
    scope: CoroutineScope,
    repo: IxtanexRepository,
    groupId: Long,
    pinnedMessage: MutableState<PinnedMessage?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.PushPin, null, tint = MaterialTheme.colorScheme.secondary)
        // Weight 1f gives the text column all the width left after the two icons, so long content
        // is cut with an ellipsis instead of pushing the close button off the row.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                "پیام سنجاق\u200cشده — ${pin.username}",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelSmall
            )
            Text(
                pin.content,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The coroutine runs in the scope passed in by the caller, so its lifetime follows that
        // scope rather than this composable.
        IconButton(onClick = { scope.launch { pinMessage(repo, groupId, pin, pinnedMessage) } }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Close, null)
        }
    }
}
