/*
 * Kicks one member out of a group when invoked as a click handler. It runs the repository call on
 * the given coroutine scope and reports the outcome with a short toast.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MemberKickClick(
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val member: Member,
    private val ctx: Context,
    private val members: MutableState<List<Member>>
) : () -> Unit {
    override fun invoke() {
        // Closes the menu before the network call starts, so it stays hidden even if the kick
        // later fails.
        showMemberMenu.value = false
        scope.launch {
            val ok = repo.kickMember(groupId, member.id)
            if (ok) {
                // Drops the member from the shared list by id instead of reloading it, so the
                // screen updates without another request.
                members.value = members.value.filter { it.id != member.id }
                Toast.makeText(ctx, "اخراج شد", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, "خطا در اخراج", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
