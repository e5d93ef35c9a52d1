package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageAction(
    private val target: Message,
    private val scope: CoroutineScope,
    private val deleteTarget: MutableState<Message?>,
    private val messages: MutableState<List<Message>>,
    private val highlightedId: MutableState<Long?>,
    private val repo: IxtanexRepository,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // deleteTarget is cleared before the server call, so it stays null whether the delete
        // succeeds or fails.
        deleteTarget.value = null
        // Remove the message right away; the job puts it back from the snapshot if the server call
        // fails.
        val snapshot = messages.value
        // The snapshot above must be read before this filter so a failed delete can restore the
        // message.
        messages.value = messages.value.filter { it.id != target.id }
        // Clears the highlight so it never points at a message that is no longer in the list.
        if (highlightedId.value == target.id) {
            highlightedId.value = null
        }
        scope.launch {
            deleteMessageJob(repo, target, snapshot, ctx, messages)
        }
    }
}
