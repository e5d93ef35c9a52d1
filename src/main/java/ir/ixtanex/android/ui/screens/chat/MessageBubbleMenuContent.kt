/*
 * Builds the action list for a message bubble's popup menu as a padded column of MenuActionItem
 * rows. Every row's click first sets showMenu to false and then runs its action, so the menu is
 * closed before the callback runs. Forward and pin rows appear only when their callbacks are
 * non-null, and the edit row appears only when isMe is true.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.Message

@Composable
internal fun MessageBubbleMenuContent(
    m: Message,
    isMe: Boolean,
    showMenu: MutableState<Boolean>,
    onReply: () -> Unit,
    onForward: (() -> Unit)?,
    onPin: (() -> Unit)?,
    onReport: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    ctxLocal: Context,
) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        MenuActionItem(
            icon = { replyIcon() },
            label = "پاسخ",
            onClick = { showMenu.value = false; onReply() },
        )
        onForward?.let {
            MenuActionItem(icon = { forwardIcon() }, label = "فوروارد", onClick = { showMenu.value = false; it() })
        }
        // Copy has no callback; it puts m.text on the clipboard through ClipUtils under the
        // "chat_message" label, using ctxLocal as the context.
        MenuActionItem(icon = { copyIcon() }, label = "کپی", onClick = {
            showMenu.value = false; ClipUtils.copyText(
            ctxLocal,
            label = "chat_message",
            text = m.text,
        )
        })
        MenuActionItem(
            icon = { reportIcon() },
            label = "گزارش",
            onClick = { showMenu.value = false; onReport() },
        )
        onPin?.let {
            MenuActionItem(icon = { pinIcon() }, label = "سنجاق", onClick = {
                showMenu.value = false; it()
            })
        }
        if (isMe) {
            MenuActionItem(
                icon = { editIcon() },
                label = "ویرایش",
                onClick = { showMenu.value = false; onEdit() },
            )
        }
        // The delete row is always shown, in the theme's error color, and only its label changes
        // with isMe.
        val deleteLabel = if (isMe) "حذف" else "حذف برای همه"
        MenuActionItem(
            icon = { deleteIcon() },
            label = deleteLabel,
            color = MaterialTheme.colorScheme.error,
            onClick = { showMenu.value = false; onDelete() },
        )
    }
}
