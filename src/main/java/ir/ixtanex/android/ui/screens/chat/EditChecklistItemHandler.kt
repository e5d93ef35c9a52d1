/*
 * Lets the user rewrite one item's text in an encrypted checklist through a dialog. It reads the
 * cached payload for the given message from the shared e2eePayloads state. The save button
 * rebuilds the item list and launches the repository update on the supplied scope. The shared map
 * gets the new items and the bumped seq only after the update succeeds, and a failure shows its
 * message in a toast.
 */
package ir.ixtanex.android.ui.screens.chat

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal class EditChecklistItemHandler(
    private val ctx: Context,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
) : (Long, Long) -> Unit {
    override fun invoke(
        clMsgId: Long,
        idx: Long,
    ) {
        // Ends silently, with no dialog, when nothing is cached for this message or the payload
        // has no items.
        val ep = e2eePayloads.value[clMsgId] ?: return
        val arr = ep.items ?: return
        val index = idx.toInt()
        // An index at or past the item count ends here, so with 3 items, idx 3 shows no dialog.
        if (index >= arr.length()) return
        val old = arr.getJSONObject(index).optString("text")
        val input = EditText(ctx).apply { setText(old) }
        AlertDialog.Builder(ctx)
            .setTitle("ویرایش آیتم")
            .setView(input)
            .setPositiveButton("ذخیره") { _, _ ->
                val newText = input.text.toString().trim()
                // Nothing to save for empty or unchanged text
                if (newText.isBlank() || newText == old) return@setPositiveButton
                // The rebuilt list keeps the same order and count. Only item idx gets the new
                // text, on a copy, so the cached payload keeps the old text until the update succeeds.
                val out = JSONArray()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    out.put(if (i.toLong() == idx) JSONObject(item.toString()).put("text", newText) else item)
                }
                // The whole checklist is sent, not just the edited item. seq rises by one, for
                // example from 4 to 5, and a missing title is sent as an empty string.
                val newPayload =
                    JSONObject()
                        .put("title", ep.title ?: "")
                        .put("items", out)
                        .put("closed", ep.closed)
                        .put("seq", ep.seq + 1)
                scope.launch {
                    val res = repo.e2eeChecklistUpdate(groupId, clMsgId, newPayload)
                    if (res.isSuccess) e2eePayloads.value = e2eePayloads.value + (clMsgId to ep.copy(items = out, seq = ep.seq + 1))
                    res.exceptionOrNull()?.let { Toast.makeText(ctx, it.message ?: "خطا", Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton("لغو", null)
            .show()
    }
}
