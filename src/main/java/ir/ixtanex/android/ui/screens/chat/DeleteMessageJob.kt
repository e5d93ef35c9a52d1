package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend inline fun deleteMessageJob(
    repo: IxtanexRepository,
    target: Message,
    snapshot: List<Message>,
    ctx: Context,
    messages: MutableState<List<Message>>,
) {
    val response = repo.delete(target.id)
    val ok =
        try {
            // This is true only for a non-null response whose "success" field is present, not JSON
            // null, and true. A failing asBoolean counts as false.
            response?.get("success")?.takeUnless { it.isJsonNull }?.asBoolean == true
        } catch (_: Exception) {
            false
        }
    if (!ok) {
        // The removed message comes back from the snapshot, in chat order; messages and updates
        // received during the request are kept.
        messages.value = (messages.value.filter { it.id != target.id } + snapshot.filter { it.id == target.id }).sortedForChat()
        Toast.makeText(ctx, "خطا در حذف پیام", Toast.LENGTH_SHORT).show()
    }
}
