/*
 * Takes the chosen destination ids and launches forwardMessagesJob in the given scope. The
 * callback returns at once, while the repository call, the toasts and the clearing of
 * forwardTarget run in the coroutine.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForwardMessagesCallback(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val target: Message,
    private val ctx: Context,
    private val forwardTarget: MutableState<Message?>,
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        scope.launch {
            forwardMessagesJob(repo, groupId, target, ids, ctx, forwardTarget)
        }
    }
}
