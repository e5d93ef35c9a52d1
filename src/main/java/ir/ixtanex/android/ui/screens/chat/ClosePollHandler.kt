package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// `closePoll` as a named class implementing Kotlin's function interface
// `(Long) -> Unit`.
//
// Invoking it launches `repo.closePoll(pollId)` on the given scope. On
// success the current message list is re-read, every message carrying that
// poll gets the returned payload, and a "نظرسنجی بسته شد" toast is shown;
// on failure a toast shows the error.
internal class ClosePollHandler(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val messages: MutableState<List<Message>>,
) : (Long) -> Unit {
    /**
     * Each call starts its own request, so repeated calls each reach the repository.
     */
    override fun invoke(pollId: Long) {
        scope.launch {
            val result = repo.closePoll(pollId)
            if (result.isSuccess) {
                val payload = result.getOrNull()!!
                // The list is re-read after the request completes, so changes made while it ran
                // survive. Only messages whose poll id matches get the returned payload.
                messages.value = messages.value.map { m ->
                    // Messages without this poll are kept unchanged.
                    if (m.poll?.id == pollId) m.copy(poll = payload) else m
                }
                // The confirmation toast appears only after the list has been updated.
                Toast.makeText(ctx, "نظرسنجی بسته شد", Toast.LENGTH_SHORT).show()
            } else {
                // The short fixed text is used only when the exception carries no message.
                Toast.makeText(
                    ctx,
                    result.exceptionOrNull()?.message ?: "خطا",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
