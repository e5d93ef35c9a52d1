/*
 * The toggle is computed from the message's cached decrypted payload. The result goes into the
 * messages list or the e2eePayloads map, and only after the repository call succeeds. On failure,
 * local state is left unchanged and a toast is shown.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies one item toggle to the checklist carried by the message. Plain checklists are changed by
 * the server; "C2:" checklists are rebuilt locally and sent whole.
 */
internal class ToggleChecklistItemAction(
    private val message: Message, private val itemId: Long, private val repo: IxtanexRepository,
    private val groupId: Long, private val ctx: Context,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val messages: MutableState<List<Message>>
) {
    suspend fun run() {
        // "C2:" messages hold an end-to-end encrypted checklist that is rewritten as a whole
        if (!message.content.startsWith("C2:")) {
            repo.toggleChecklistItem(itemId).onSuccess { updated ->
                messages.value = messages.value.map { if (it.checklist?.id == updated.id) it.copy(checklist = updated) else it }
            }.onFailure { Toast.makeText(ctx, it.message ?: "خطا", Toast.LENGTH_SHORT).show() }
            return
        }
        // If there is no cached payload or item array, there is nothing to toggle, so the call
        // returns quietly.
        val cur = e2eePayloads.value[message.id] ?: return
        val items = cur.items ?: return
        val newItems = JSONArray()
        // For "C2:" checklists, itemId is a position and not an id. An itemId of 2 flips only the
        // third item, and an out-of-range itemId flips nothing.
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            // Each item is rebuilt with only text and done; a missing done flag is read as false.
            newItems.put(JSONObject().put("text", item.optString("text")).put("done", if (i == itemId.toInt()) !item.optBoolean("done", false) else item.optBoolean("done", false)))
        }
        // seq goes up by one per change, and the cache stores the same raised value.
        val newPayload = JSONObject()
            .put("title", cur.title ?: "").put("items", newItems).put("closed", cur.closed).put("seq", cur.seq + 1)
        repo.e2eeChecklistUpdate(groupId, message.id, newPayload)
            .onSuccess { e2eePayloads.value = e2eePayloads.value + (message.id to cur.copy(items = newItems, seq = cur.seq + 1)) }
            .onFailure { Toast.makeText(ctx, it.message ?: "خطا", Toast.LENGTH_SHORT).show() }
    }
}
