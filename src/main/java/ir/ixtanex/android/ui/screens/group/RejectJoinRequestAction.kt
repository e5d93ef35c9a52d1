/*
 * Rejects one join request when invoked as a click callback: it marks the request busy, sends a
 * false decision to the repository in a coroutine, then clears the busy marker and updates the
 * shared list and shows a toast based on the result.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.JoinRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RejectJoinRequestAction(
    private val request: JoinRequest,
    private val scope: CoroutineScope,
    private val busyId: MutableState<Long?>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val requests: MutableState<List<JoinRequest>?>,
) : () -> Unit {
    override fun invoke() {
        busyId.value = request.id
        scope.launch {
            val rejected = repo.decideJoinRequest(groupId, request.id, false)
            // Cleared whether or not the call succeeded.
            busyId.value = null
            if (rejected) {
                // A null list stays null; otherwise every entry with this id is removed.
                requests.value = requests.value?.filter { it.id != request.id }
                Toast.makeText(ctx, "رد شد", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, "خطا", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
