/*
 * Deletes the chat through the repository, then always clears deleteBusy and hides the confirm
 * dialog; success calls onBack and failure shows a toast.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenDeleteAction(
    private val scope: CoroutineScope,
    private val deleteBusy: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val onBack: () -> Unit,
    private val ctx: Context,
    private val info: MutableState<ChatInfo?>,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        deleteBusy.value = true
        scope.launch {
            // If info is still null, the chat is treated as a group, so a private chat deleted
            // before its info loads is sent as "group".
            val isPv = info.value?.isPrivate == true
            val ok = repo.deleteChat(groupId, if (isPv) "pv" else "group")
            deleteBusy.value = false
            showDeleteConfirm.value = false
            if (ok) onBack()
            else Toast.makeText(ctx, "خطا در حذف گفتگو", Toast.LENGTH_SHORT).show()
        }
    }
}
