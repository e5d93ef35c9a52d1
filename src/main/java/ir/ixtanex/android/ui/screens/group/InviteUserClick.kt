/*
 * Handles a tap on a chat preview to invite that chat's other participant into the group. It
 * resolves the participant through getChatInfo and calls inviteUser inside scope. Success runs
 * onInvited, and any failure shows a toast.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun InviteUserClick(
    preview: ChatPreview,
    busyId: MutableState<Long?>,
    repo: IxtanexRepository,
    groupId: Long,
    onInvited: () -> Unit,
    ctx: Context,
    scope: CoroutineScope,
) {
    // A non-null busyId blocks every tap, including taps on other previews, until the running
    // invite clears it.
    if (busyId.value != null) return
    busyId.value = preview.id
    scope.launch {
        // A missing chat info or an otherId of zero or below counts as failure, and then
        // inviteUser is never called.
        val otherId = repo.getChatInfo(preview.id)?.otherId ?: 0L
        val ok =
            if (otherId <= 0L) {
                false
            } else {
                try {
                    repo.inviteUser(groupId, otherId)
                } catch (_: Exception) {
                    false
                }
            }
        // The busy flag is cleared before the callback or toast runs.
        busyId.value = null
        if (ok) onInvited()
        else {
            Toast.makeText(ctx, "خطا در دعوت", Toast.LENGTH_SHORT).show()
        }
    }
}
