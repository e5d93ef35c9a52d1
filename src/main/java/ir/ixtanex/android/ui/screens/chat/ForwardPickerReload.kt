/*
 * Wraps loadForwardPickerChats as a no-argument action, so each invoke runs the chat load again
 * with the same scope, repository, loadFailed and chats state, and the same excluded chat id.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class ForwardPickerReload(
    private val scope: CoroutineScope,
    private val repository: IxtanexRepository,
    private val loadFailed: MutableState<Boolean>,
    private val chats: MutableState<List<ChatPreview>>,
    private val excludeChatId: Long,
) : () -> Unit {
    override fun invoke() =
        loadForwardPickerChats(scope, repository, loadFailed, chats, excludeChatId)
}
