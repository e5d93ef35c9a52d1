package ir.ixtanex.android.ui.screens.group

internal class InviteLinkFetcher(
    private val repo: ir.ixtanex.android.data.repository.IxtanexRepository,
    private val groupId: Long,
    private val ctx: android.content.Context,
    private val inviteLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val inviteLink: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun fetch() {
        val pair =
            repo.createInviteLink(
                groupId,
            )
        // Loading is cleared before the result is checked, so it ends on both success and failure.
        inviteLoading.value = false
        // Only the pair's second element is used; a null pair or null link shows the error toast.
        val url = pair?.second
        if (url != null) {
            inviteLink.value = url
        } else {
            android.widget.Toast
                .makeText(
                    ctx,
                    "\u062e\u0637\u0627",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
        }
    }
}
