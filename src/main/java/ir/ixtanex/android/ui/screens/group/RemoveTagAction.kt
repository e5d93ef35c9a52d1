/*
 * Removes a member's tag in a group when invoked, running the call on the given coroutine scope.
 * After a successful removal it closes the tag editor and the member menu, reloads the members
 * list so the change shows, and then toasts. On failure it only toasts, which leaves both dialogs
 * open.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveTagAction(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val member: Member,
    private val ctx: Context,
    private val showTagEditor: MutableState<Boolean>,
    private val showMemberMenu: MutableState<Boolean>,
    private val members: MutableState<List<Member>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val ok = repo.tagRemove(groupId, member.id)
            if (ok) {
                showTagEditor.value = false
                showMemberMenu.value = false
                try {
                    // A null result from getMembers leaves the current list untouched, and only
                    // the members list is replaced here, not the tag-management permission.
                    repo.getMembers(groupId)?.let { membersLoaded ->
                        members.value = membersLoaded.members
                    }
                } catch (e: Exception) {
                    // The tag is already removed; a failed refresh still reports success
                }
                Toast.makeText(ctx, "تگ حذف شد", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, "خطا", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
