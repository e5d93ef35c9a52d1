/*
 * Shows a dialog that loads the chat list once per groupId and hands the private chats to
 * InviteUserListContent. That list shares busyId and the scope, so a tapped row can show its own
 * spinner while its invite runs. The dialog shows a spinner until the list arrives, and onDone is
 * passed down as the row's success callback.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository

/** Picks a user from the private chats and adds them to the group. */
@Composable
fun InviteUserDialog(groupId: Long, onDismiss: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val repo = remember { IxtanexRepository(ctx) }
    val scope = rememberCoroutineScope()
    // null means the chats have not loaded yet. A null result from getChats becomes an empty list
    // through orEmpty, so the spinner gives way to an empty list.
    val chats = remember { mutableStateOf<List<ChatPreview>?>(null) }
    val busyId = remember { mutableStateOf<Long?>(null) }
    // Only private chats have another user to invite.
    LaunchedEffect(groupId) { chats.value = repo.getChats().orEmpty().filter { it.kind == "pv" } }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = GroupsIcon,
        title = { Text("دعوت کاربران") },
        text = {
            val list = chats.value
            if (list == null) CircularProgressIndicator() else LazyColumn(content = InviteUserListContent(list, scope, busyId, repo, groupId, onDone, ctx))
        },
        confirmButton = { TextButton(onClick = onDismiss, content = CloseButtonLabel) },
    )
}
