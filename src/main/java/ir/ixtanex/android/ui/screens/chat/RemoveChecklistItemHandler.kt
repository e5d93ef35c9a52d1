/*
 * Removes one item from an encrypted checklist without asking, by sending the remaining items as a
 * new payload. Everything runs in a coroutine on the supplied scope: it reads the cached payload,
 * rebuilds the list, calls the repository update, and on success writes the shorter list and
 * bumped seq back into the shared map. A failure shows the error in a toast instead.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

internal class RemoveChecklistItemHandler(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val ctx: Context,
) : (Long, Long) -> Unit {
    override fun invoke(
        clMsgId: Long,
        idx: Long,
    ) {
        scope.launch {
            // With no payload or no items for this message, the coroutine ends and no request is
            // sent.
            val ep = e2eePayloads.value[clMsgId] ?: return@launch
            val arr = ep.items ?: return@launch
            // Copy every item except the one at idx
            val out = JSONArray()
            for (i in 0 until arr.length()) if (i.toLong() != idx) out.put(arr.getJSONObject(i))
            val newPayload =
                JSONObject()
                    .put("title", ep.title ?: "")
                    .put("items", out)
                    .put("closed", ep.closed)
                    .put("seq", ep.seq + 1)
            val res = repo.e2eeChecklistUpdate(groupId, clMsgId, newPayload)
            if (res.isSuccess) e2eePayloads.value = e2eePayloads.value + (clMsgId to ep.copy(items = out, seq = ep.seq + 1))
            res.exceptionOrNull()?.let { Toast.makeText(ctx, it.message ?: "خطا", Toast.LENGTH_SHORT).show() }
        }
    }
}
