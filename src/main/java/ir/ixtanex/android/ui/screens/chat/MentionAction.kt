/*
 * Holds the scope, repository, navigation callbacks and context, so a mention tap that supplies
 * only a username can be routed to openMention.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class MentionAction(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val onGroupPreview: (String, Long) -> Unit,
    private val onOpenChat: (Long) -> Unit,
    private val ctx: Context
) : (String) -> Unit {
    override fun invoke(username: String) = openMention(scope, repo, onGroupPreview, onOpenChat, ctx, username)
}
