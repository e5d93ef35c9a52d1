/*
 * Wraps a moderator toggle as a click handler that closes the member menu and launches
 * toggleModerator in the given scope. The coroutine is not awaited, so results appear only through
 * membersState and toasts.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetModeratorClick(
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val member: Member,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val membersState: MutableState<List<Member>>
) : () -> Unit {
    override fun invoke() {
        showMemberMenu.value = false
        scope.launch { toggleModerator(member, repo, groupId, ctx, membersState) }
    }

}
