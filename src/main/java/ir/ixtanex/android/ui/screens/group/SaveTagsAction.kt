/*
 * Saves a member's tag when invoked with the editor's name, color, optional icon file and clear
 * flag, which are all passed straight to tagSet on the given coroutine scope. On success it closes
 * the tag editor and the member menu, reloads both the members and the canManageTags flag, and
 * then toasts. A failed reload is swallowed, so the save still reports success.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveTagsAction(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val member: Member,
    private val ctx: Context,
    private val showTagEditor: MutableState<Boolean>,
    private val showMemberMenu: MutableState<Boolean>,
    private val members: MutableState<List<Member>>,
    private val canManageTags: MutableState<Boolean>
) : (String, String, File?, Boolean) -> Unit {
    override fun invoke(name: String, color: String, icon: File?, clear: Boolean) {
        scope.launch {
            val result = repo.tagSet(groupId, member.id, name, color, icon, clear)
            if (result.isSuccess) {
                showTagEditor.value = false
                showMemberMenu.value = false
                try {
                    repo.getMembers(groupId)?.let { membersLoaded ->
                        members.value = membersLoaded.members
                        // Taken from the same reload, so the tag permission stays in step with the
                        // member list shown.
                        canManageTags.value = membersLoaded.canManageTags
                    }
                } catch (e: Exception) {
                    // The tag is already saved; a failed refresh still reports success
                }
                Toast.makeText(ctx, "تگ ثبت شد", Toast.LENGTH_SHORT).show()
            } else {
                // Shows the failure's own message when the Result carries an exception that has
                // one, and otherwise falls back to a generic text.
                val msg = result.exceptionOrNull()?.message ?: "خطا"
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
