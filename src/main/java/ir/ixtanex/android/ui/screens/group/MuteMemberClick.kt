/*
 * Wraps a mute toggle as a no-argument click handler. Invoking it closes the member menu, then
 * launches toggleMute in the given scope with the captured member and shared states. The member is
 * fixed at construction, so the toggle direction follows its muted flag at that moment.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MuteMemberClick(
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val member: Member,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val membersState: MutableState<List<Member>>,
    private val isChannelState: MutableState<Boolean>,
    private val canRestrictState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Closes the menu before the request starts, so it hides even when the call fails.
        showMemberMenu.value = false
        scope.launch {
            toggleMute(
                member,
                repo,
                groupId,
                ctx,
                membersState,
                isChannelState,
                canRestrictState
            )
        }
    }

}
