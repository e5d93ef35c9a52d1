/*
 * Packages loading of one group's join requests as a no-argument callback, binding the scope,
 * repository, group id and target state so callers can trigger a load just by invoking it.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.JoinRequest
import kotlinx.coroutines.CoroutineScope

internal class JoinRequestsLoadAction(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val requests: MutableState<List<JoinRequest>?>
) : () -> Unit {
    override fun invoke() {
        loadJoinRequests(scope, repo, groupId, requests)
    }
}
