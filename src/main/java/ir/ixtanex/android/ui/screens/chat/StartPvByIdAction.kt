/*
 * Starts a private chat with the user id carried by a link action and opens it. When the
 * repository returns null, it shows a short toast.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.IxtanexUrlAction

suspend fun startPvByIdAction(
    repo: IxtanexRepository,
    action: IxtanexUrlAction.StartPvById,
    onOpenChat: (Long) -> Unit,
    ctx: Context
) {
    // Suspends on the repository, so callers launch this in a coroutine.
    val chatId = repo.startPv(action.userId)
    if (chatId != null) onOpenChat(chatId) else Toast.makeText(ctx, "\u06a9\u0627\u0631\u0628\u0631 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f", Toast.LENGTH_SHORT).show()
}
