/*
 * Draws one chat-list row from a ChatItem: a 52dp avatar with an online dot, a title line and a
 * preview line, and the whole row is clickable. The middle column takes the width left after the
 * avatar. Inside it the name may shrink with an ellipsis, while the ticks, badge and time keep
 * their size.
 */
package ir.ixtanex.android.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.ui.components.BadgeView
import ir.ixtanex.android.ui.components.GreenTick
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.components.VerifiedTick
import ir.ixtanex.android.ui.theme.Success

/** One chat in the list: avatar with the online dot, name with ticks and badge, last message, time and unread count. */
@Composable
fun ChatRow(chat: ChatItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box matches the avatar's size, so the dot aligned to BottomStart sits on the
        // avatar's corner. BottomStart follows layout direction, so in a right-to-left layout it
        // is the bottom-right corner.
        Box(Modifier.size(52.dp)) {
            UserAvatar(chat.profile, size = 52)
            if (chat.online) {
                // The 2dp border in the surface colour sets the dot apart from the avatar behind
                // it.
                Box(
                    Modifier.align(Alignment.BottomStart).size(14.dp).clip(CircleShape)
                        .background(Success).border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // fill = false lets the name take only the width it needs, up to its share. The
                // ticks and badge then stay right after it instead of being pushed to the end.
                Text(
                    chat.name, Modifier.weight(1f, fill = false),
                    style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                if (chat.isVerified) VerifiedTick(14)
                if (chat.isOfficial) GreenTick(14)
                BadgeView(chat.badgeName, chat.badgeIcon, chat.badgeColor, photo = chat.badgePhoto, display = chat.badgeDisplay)
                // This flexible spacer takes the rest of the line and pushes the time to the far
                // end.
                Spacer(Modifier.weight(1f))
                chat.time?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null preview is shown as empty text, so the second line still keeps its
                // height.
                Text(
                    chat.preview.orEmpty(), Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // The count bubble appears only for a positive unread count. Zero or a negative
                // count shows nothing.
                if (chat.unread > 0) {
                    Box(
                        Modifier.padding(start = 6.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                            .padding(horizontal = 7.dp, vertical = 2.dp)
                    ) {
                        Text("${chat.unread}", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
