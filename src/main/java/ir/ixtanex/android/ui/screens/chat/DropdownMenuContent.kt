package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import ir.ixtanex.android.R

// Dropdown menu content with the reply and delete items of a message bubble
internal class DropdownMenuContent(private val onReply: () -> Unit, private val onDelete: () -> Unit, private val showMenu: MutableState<Boolean>) {
    /**
     * Draws the reply item and then the delete item. Each click lambda is remembered, so
     * recomposition reuses it instead of allocating a new one.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The cache is keyed on the onReply instance alone. The showMenu captured at creation is
        // kept until onReply changes.
        val replyClick = remember(onReply) { MessageBubbleReply(onReply, showMenu) }
        DropdownMenuItem(text = { Text("پاسخ") }, onClick = replyClick, leadingIcon = { Icon(painterResource(R.drawable.ic_reply), null) })
        // Same caching rule as the reply item, keyed on onDelete.
        val deleteClick = remember(onDelete) { MessageBubbleDelete(onDelete, showMenu) }
        DropdownMenuItem(text = { Text("حذف") }, onClick = deleteClick, leadingIcon = { Icon(painterResource(R.drawable.ic_delete), null) })
    }
}
