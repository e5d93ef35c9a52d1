/*
 * Joins a chat from an invite token and opens it. When the repository returns no chat id, it shows
 * a short toast instead.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.IxtanexUrlAction

suspend fun joinByTokenAction(
    repo: IxtanexRepository,
    action: IxtanexUrlAction.Join,
    onOpenChat: (Long) -> Unit,
    ctx: Context
) {
    // This suspends on the repository call, so it must run inside a coroutine, as the link handler
    // launches it.
    val chatId = repo.joinByToken(action.token)
    if (chatId != null) onOpenChat(chatId) else Toast.makeText(ctx, "\u0644\u06cc\u0646\u06a9 \u062f\u0639\u0648\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show()
}
