/*
 * Builds the rows of the invite list for a group. When invoked on a LazyListScope, it adds one
 * item per ChatPreview, keyed by chat id. Each row shows the avatar, the name, and either a label
 * or a spinner. A tap passes the chat and every captured value to InviteUserClick. The shared
 * busyId state decides which single row shows progress, so whatever changes busyId elsewhere
 * controls the spinner here.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.UserAvatar
import kotlinx.coroutines.CoroutineScope

/** Lists the chats that can be invited to the group, one clickable row each. */
internal class InviteUserListContent(
    private val list: List<ChatPreview>,
    private val scope: CoroutineScope,
    private val busyId: MutableState<Long?>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val onInvited: () -> Unit,
    private val ctx: Context
) : (LazyListScope) -> Unit {
    /**
     * Because the class is itself a (LazyListScope) -> Unit, an instance can be passed wherever
     * such a content function is expected; each call adds exactly list.size items.
     */
    override fun invoke(listScope: LazyListScope) {
        // Keying by chat id keeps each row's composition tied to its chat when the list changes;
        // Compose rejects duplicate keys, so ids must be unique within list.
        listScope.items(list.size, key = { index -> list[index].id },
            contentType = { null }) { index ->
            val chat = list[index]
            // The whole full-width row is the tap target, and the vertical padding sits inside the
            // clickable area.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { InviteUserClick(chat, busyId, repo, groupId, onInvited, ctx, scope) }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(chat.profile, 38, false)
                Spacer(Modifier.width(10.dp))
                // A weight of 1f gives the name all remaining width, which pushes the label or
                // spinner to the row's end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(chat.name, style = MaterialTheme.typography.titleSmall)
                }
                // Show a spinner on the row whose invite is in progress
                if (busyId.value == chat.id) {
                    // For example, if busyId holds 42, only the row for chat 42 shows this
                    // spinner; while busyId is null, every row shows the label.
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("دعوت", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                }
            }
            // A divider follows every row, including the last.
            HorizontalDivider()
        }
    }
}
