/*
 * Action that starts an invite-link request: it sets the shared loading flag at once, then
 * launches a coroutine in the given scope that runs a new InviteLinkFetcher.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class InviteLinkRequest(
    private val scope: CoroutineScope,
    private val inviteLoading: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val inviteLink: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Setting the flag synchronously, before launch, shows loading immediately; the fetcher
        // resets it when the repository call returns.
        inviteLoading.value = true
        // The request lives only as long as the scope, so cancelling the scope cancels the fetch.
        scope.launch {
            InviteLinkFetcher(
                repo = repo,
                groupId = groupId,
                ctx = ctx,
                inviteLoading = inviteLoading,
                inviteLink = inviteLink,
            ).fetch()
        }
    }
}
