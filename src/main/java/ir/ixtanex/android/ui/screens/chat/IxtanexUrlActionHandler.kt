/*
 * Routes a parsed link action to the matching chat routine. A Chat action opens its group
 * directly. Join and both private-chat starts run as coroutines in the given scope, because their
 * repository calls suspend. Mention and group-preview actions go to helpers that are given the
 * scope and callbacks themselves.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.IxtanexUrlAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IxtanexUrlActionHandler(
    private val onOpenChat: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val onGroupPreview: (String, Long) -> Unit
) : (IxtanexUrlAction) -> Unit {
    override fun invoke(action: IxtanexUrlAction) {
        // A group preview with no group id is passed 0L, and any action type not listed here is
        // ignored.
        when (action) {
            is IxtanexUrlAction.Chat -> onOpenChat(action.groupId)
            is IxtanexUrlAction.Join -> scope.launch { joinByTokenAction(repo, action, onOpenChat, ctx) }
            is IxtanexUrlAction.StartPv -> scope.launch { startPvByUsernameAction(repo, action, onOpenChat, ctx) }
            is IxtanexUrlAction.StartPvById -> scope.launch { startPvByIdAction(repo, action, onOpenChat, ctx) }
            is IxtanexUrlAction.Mention -> openMention(scope, repo, onGroupPreview, onOpenChat, ctx, action.username)
            is IxtanexUrlAction.GroupPreview -> openGroupPreview(scope, repo, ctx, onOpenChat, onGroupPreview, action.username, action.groupId ?: 0L)
            else -> {}
        }
    }
}
