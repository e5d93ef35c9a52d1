package ir.ixtanex.android.ui.screens.share

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Retry hook that passes the same state holders to loadChats again, so loadFailed and chats are
 * reused rather than replaced.
 */
internal class ReloadChats(private val scope: CoroutineScope, private val repo: IxtanexRepository, private val loadFailed: MutableState<Boolean>, private val chats: MutableState<List<ChatPreview>?>) : () -> Unit {
    override fun invoke() { loadChats(scope, repo, loadFailed, chats) }
}
