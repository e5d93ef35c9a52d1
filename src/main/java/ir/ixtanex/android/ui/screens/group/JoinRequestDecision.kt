/*
 * Approves a pending join request through the repository, then updates the shared busy marker and
 * the cached request list and shows a short toast.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.JoinRequest

internal suspend fun approveJoinRequest(
    repo: IxtanexRepository,
    groupId: Long,
    request: JoinRequest,
    ctx: Context,
    busyId: MutableState<Long?>,
    requests: MutableState<List<JoinRequest>?>
) {
    // Suspends until the repository reports whether the approval succeeded.
    val approved = repo.decideJoinRequest(groupId, request.id, true)
    // Cleared on both outcomes, so the row never stays stuck showing progress.
    busyId.value = null
    if (approved) {
        // Drops only the approved request; a null list stays null.
        requests.value = requests.value?.filter { it.id != request.id }
        Toast.makeText(ctx, "تأیید شد", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(ctx, "خطا", Toast.LENGTH_SHORT).show()
    }
}
