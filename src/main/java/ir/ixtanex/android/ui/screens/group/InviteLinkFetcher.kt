/*
 * Suspending helper that asks the repository for a group invite link, clears the loading flag, and
 * then either stores the link or shows an error toast; InviteLinkRequest sets the loading flag
 * before calling it.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository

internal class InviteLinkFetcher(
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val inviteLoading: MutableState<Boolean>,
    private val inviteLink: MutableState<String?>,
) {
    suspend fun fetch() {
        val pair =
            repo.createInviteLink(
                groupId,
            )
        // The flag is cleared before the result is checked, so the spinner stops on both success
        // and failure.
        inviteLoading.value = false
        // Only the second element of the returned pair is used, and a null pair or a null second
        // element both lead to the error toast.
        val url = pair?.second
        if (url != null) {
            inviteLink.value = url
        } else {
            Toast
                .makeText(
                    ctx,
                    "\u062e\u0637\u0627",
                    Toast.LENGTH_SHORT,
                ).show()
        }
    }
}
