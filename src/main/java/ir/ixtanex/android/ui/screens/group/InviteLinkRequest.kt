package ir.ixtanex.android.ui.screens.group

import kotlinx.coroutines.launch

private class InviteLinkRequest(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val inviteLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val repo: ir.ixtanex.android.data.repository.IxtanexRepository,
    private val groupId: Long,
    private val ctx: android.content.Context,
    private val inviteLink: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the spinner shows at once; InviteLinkFetcher clears it.
        inviteLoading.value = true
        // The fetch is tied to scope and is cancelled along with it.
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
