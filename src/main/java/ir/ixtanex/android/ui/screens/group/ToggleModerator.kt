/*
 * Flips a member's moderator role through the repository. On success it updates the shared member
 * list and toasts the new role; on failure it only toasts an error.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun toggleModerator(
    member: Member,
    repo: IxtanexRepository,
    groupId: Long,
    ctx: Context,
    membersState: MutableState<List<Member>>
) {
    val newMod = !member.isModerator
    val ok = repo.setModerator(groupId, member.id, newMod)
    if (ok) {
        // Assigns a new list so the state change is observed; only the entry with the matching id
        // is copied.
        membersState.value = membersState.value
                .map({ m ->
                    if (m.id == member.id) m.copy(isModerator = newMod) else m
                })
        Toast.makeText(
            ctx,
            if (newMod) "ناظم شد" else "از ناظمی برداشته شد",
            Toast.LENGTH_SHORT
        ).show()
    } else {
        Toast.makeText(ctx, "خطا", Toast.LENGTH_SHORT).show()
    }
}
