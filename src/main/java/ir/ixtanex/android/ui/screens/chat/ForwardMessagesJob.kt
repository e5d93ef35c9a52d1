/*
 * Forwards target to the given ids through forwardSmart, reports the outcome with a toast, and
 * clears forwardTarget whatever the result.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend inline fun forwardMessagesJob(
    repo: IxtanexRepository,
    groupId: Long,
    target: Message,
    ids: List<Long>,
    ctx: Context,
    forwardTarget: MutableState<Message?>,
) {
    val failures = repo.forwardSmart(groupId, target, ids)
    if (failures.isEmpty()) {
        Toast.makeText(ctx, "پیام فوروارد شد", Toast.LENGTH_SHORT).show()
    } else {
        // Only the first three failures are listed, so five failures still give three lines.
        val detail =
            failures.entries.take(3).joinToString(separator = "\n", transform = ForwardDetailFormatter)
        // The full-failure header is used only when every requested id failed; for example, 2
        // failures out of 3 ids picks the partial header.
        val header =
            if (failures.size == ids.size) {
                "فوروارد انجام نشد:\n"
            } else {
                "برخی مقاصد فوروارد نشدند:\n"
            }
        Toast.makeText(ctx, header + detail, Toast.LENGTH_LONG).show()
    }
    forwardTarget.value = null
}
