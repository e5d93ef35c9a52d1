/*
 * Approves one join request when invoked as a click callback: it marks the request busy, then
 * launches approveJoinRequest in the given scope with the repository, group, context and shared
 * state.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.JoinRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ApproveJoinRequestAction(
    private val request: JoinRequest,
    private val scope: CoroutineScope,
    private val busyId: MutableState<Long?>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val requests: MutableState<List<JoinRequest>?>,
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine starts, so the busy id is visible at once.
        busyId.value = request.id
        scope.launch {
            approveJoinRequest(repo, groupId, request, ctx, busyId, requests)
        }
    }
}
