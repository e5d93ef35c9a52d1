package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Vote handler of a poll, called with the poll id and the chosen option.
//
// Invoking it launches `repo.votePoll(pollId, opt)` on the given scope. On
// success the current message list is re-read and every message carrying
// that poll gets the returned payload; on failure a toast shows the error.
internal class VotePollHandler(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val messages: MutableState<List<Message>>,
) : (Long, Int) -> Unit {
    /**
     * The option index is passed to the repository unchecked, and every call starts its own
     * request.
     */
    override fun invoke(pollId: Long, opt: Int) {
        scope.launch {
            val result = repo.votePoll(pollId, opt)
            if (result.isSuccess) {
                val payload = result.getOrNull()!!
                // The list is read after the vote returns, not before the launch, so messages that
                // changed while the request ran are kept. Only entries with a matching poll id are
                // replaced.
                messages.value = messages.value.map { m ->
                    // Messages without this poll are kept unchanged.
                    if (m.poll?.id == pollId) m.copy(poll = payload) else m
                }
            } else {
                // The fixed text is shown only when the failure has no exception message.
                Toast.makeText(
                    ctx,
                    result.exceptionOrNull()?.message ?: "خطا در ثبت رأی",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
