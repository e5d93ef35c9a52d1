/*
 * Adds one item to a message's checklist. Plain checklists are updated by the server, and the
 * returned checklist replaces the one in each message with the same id. "C2:" checklists are
 * rebuilt locally, sent whole, and stored in e2eePayloads only after the send succeeds. Any
 * failure shows a toast.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import org.json.JSONArray
import org.json.JSONObject

internal class AddChecklistItemAction(
    private val m: Message, private val ctx: Context, private val text: String,
    private val repo: IxtanexRepository, private val groupId: Long, private val clId: Long,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val messages: MutableState<List<Message>>
) {
    suspend fun run() {
        // "C2:" messages hold an end-to-end encrypted checklist that is rewritten as a whole
        if (!m.content.startsWith("C2:")) {
            repo.addChecklistItem(clId, text).onSuccess { updated ->
                messages.value = messages.value.map {
                    if (it.checklist?.id == updated.id) it.copy(checklist = updated) else it
                }
            }.onFailure { Toast.makeText(ctx, it.message ?: "خطا", Toast.LENGTH_SHORT).show() }
            return
        }
        // Without a cached decrypted payload or item array there is nothing to extend, so the call
        // ends silently.
        val cur = e2eePayloads.value[m.id] ?: return
        val items = cur.items ?: return
        // Encrypted checklists are capped at 30 items: with 29 items the new one becomes the 30th;
        // with 30, a toast is shown and nothing is sent.
        if (items.length() >= 30) {
            Toast.makeText(ctx, "حداکثر ۳۰ آیتم", Toast.LENGTH_SHORT).show(); return
        }
        // A new array is built so the cached payload is not changed before the server accepts it.
        val newItems = JSONArray()
        for (i in 0 until items.length()) newItems.put(items.getJSONObject(i))
        newItems.put(JSONObject().put("text", text).put("done", false))
        // seq is raised by one, for example from 4 to 5, and that same value is cached on success.
        val newPayload = JSONObject()
            .put("title", cur.title ?: "").put("items", newItems).put("closed", cur.closed).put("seq", cur.seq + 1)
        repo.e2eeChecklistUpdate(groupId, m.id, newPayload)
            .onSuccess { e2eePayloads.value = e2eePayloads.value + (m.id to cur.copy(items = newItems, seq = cur.seq + 1)) }
            .onFailure { Toast.makeText(ctx, it.message ?: "خطا", Toast.LENGTH_SHORT).show() }
    }
}
