/*
 * Starts a private chat with a user id and opens it once the repository returns a chat id.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenUserPvHandler(
    private val scope: CoroutineScope,
    private val myIdState: MutableState<Long>,
    private val repo: IxtanexRepository,
    private val onOpenChat: (Long) -> Unit
) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        // Ignore empty ids and the current user's own id
        if (userId == 0L || userId == myIdState.value) return
        // The launch returns at once. If startPv yields null, nothing is opened and no message is
        // shown.
        scope.launch { repo.startPv(userId)?.let(onOpenChat) }
    }
}
