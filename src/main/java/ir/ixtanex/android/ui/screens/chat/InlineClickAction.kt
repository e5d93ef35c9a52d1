/*
 * Bundles what an inline button press needs (URI handler, clipboard, context, scope, repository
 * and the two navigation callbacks) into one function object that takes a message id and a button.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import ir.ixtanex.android.data.model.InlineButton
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class InlineClickAction(
    private val uriHandler: UriHandler,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val onOpenChat: (Long) -> Unit,
    private val repo: IxtanexRepository,
    private val onGroupPreview: (String, Long) -> Unit
) : (Long, InlineButton) -> Unit {
    /**
     * Passes the stored handles first, then the call's message id and button, in the order
     * onInlineClick takes them.
     */
    override fun invoke(messageId: Long, btn: InlineButton) = onInlineClick(
        uriHandler,
        clipboard,
        ctx,
        scope,
        onOpenChat,
        repo,
        onGroupPreview,
        messageId,
        btn
    )
}
