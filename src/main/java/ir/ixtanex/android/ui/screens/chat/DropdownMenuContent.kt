package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Dropdown menu content with the reply and delete items of a message bubble
internal class DropdownMenuContent(private val onReply: () -> Unit, private val onDelete: () -> Unit, private val sysMenu: MutableState<Boolean>): Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Draws the reply item and then the delete item. Each click lambda is remembered, so
     * recomposition reuses it instead of allocating a new one.
     */
    override operator fun invoke(it: ColumnScope, composer: Composer, key1: Int) {
        // When the composer reports skipping and the flags allow it, the whole body is skipped and
        // the items stay as last composed.
        if ((key1 and 81) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            // This trace start pairs with the trace end at the bottom, which sits under the same
            // isTraceInProgress check.
            traceEventStart(
                -1883065222,
                key1,
                -1,
                "ir.ixtanex.android.ui.screens.chat.MessageBubble.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:2342)"
            )
        }
        val replyText = `ComposableSingletons$ChatScreenKt`.`lambda-35`
        composer.startReplaceableGroup(1707628394)
        val replyChanged = composer.changedInstance(onReply)
        val replyAction = onReply
        val replyMenu = sysMenu
        val replyCache = composer.rememberedValue()
        // The cache is keyed on the onReply instance alone. The sysMenu captured at creation is
        // kept until onReply changes or nothing is remembered yet.
        val replyClick = (if (!replyChanged && replyCache != Composer.Empty) {
            replyCache
        } else {
            val created = ReplyMenuClick(replyAction, replyMenu)
            composer.updateRememberedValue(created)
            created
        }) as () -> Unit
        composer.endReplaceableGroup()
        AndroidMenu_androidKt.DropdownMenuItem(replyText, replyClick, null, `ComposableSingletons$ChatScreenKt`.`lambda-36`, null, false, null, null, null, composer, 3078, 500)
        val deleteText = `ComposableSingletons$ChatScreenKt`.`lambda-37`
        composer.startReplaceableGroup(1707628546)
        val deleteChanged = composer.changedInstance(onDelete)
        val deleteAction = onDelete
        val deleteMenu = sysMenu
        val deleteCache = composer.rememberedValue()
        // Same caching rule as the reply item, keyed on onDelete in its own group.
        val deleteClick = (if (!deleteChanged && deleteCache != Composer.Empty) {
            deleteCache
        } else {
            val created = DeleteMenuClick(deleteAction, deleteMenu)
            composer.updateRememberedValue(created)
            created
        }) as () -> Unit
        composer.endReplaceableGroup()
        AndroidMenu_androidKt.DropdownMenuItem(deleteText, deleteClick, null, `ComposableSingletons$ChatScreenKt`.`lambda-38`, null, false, null, null, null, composer, 3078, 500)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
