/*
 * Toggles a member's mute through the repository and, on success, updates shared state in two
 * stages before toasting the outcome. On failure it toasts an error and returns with state
 * unchanged.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun toggleMute(
    member: Member,
    repo: IxtanexRepository,
    groupId: Long,
    ctx: Context,
    membersState: MutableState<List<Member>>,
    isChannelState: MutableState<Boolean>,
    canRestrictState: MutableState<Boolean>
) {
    // The captured muted flag picks the direction.
    val ok = if (member.muted) repo.unmuteMember(groupId, member.id) else repo.muteMember(groupId, member.id, 0)
    if (!ok) {
        Toast.makeText(ctx, "خطا در سکوت", Toast.LENGTH_SHORT).show()
        return
    }
    // Local state update
    membersState.value = membersState.value
            .map({ m ->
                if (m.id == member.id) m.copy(muted = !member.muted, mutedUntil = null) else m
            })
    // Refresh full roster to also update isChannel + canRestrict
    try {
        // A null result or any exception keeps the local edit, so the toggle still reports
        // success.
        val fresh = repo.getMembers(groupId)
        if (fresh != null) {
            membersState.value = fresh.members
            isChannelState.value = fresh.isChannel
            canRestrictState.value = fresh.canRestrict
        }
    } catch (_: Exception) {
    }
    // member is the pre-toggle snapshot, so muted=true here means it was just unmuted.
    Toast.makeText(
        ctx,
        if (member.muted) "لغو سکوت شد" else "سکوت شد",
        Toast.LENGTH_SHORT
    ).show()
}
