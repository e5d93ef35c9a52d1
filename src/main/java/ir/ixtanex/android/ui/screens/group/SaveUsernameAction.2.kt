package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveUsernameAction(
    private val scope: CoroutineScope,
    private val savingUsername: MutableState<Boolean>,
    private val usernameError: MutableState<String?>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val usernameDraft: MutableState<String>,
    private val showUsernameDialog: MutableState<Boolean>,
    private val chatInfo: MutableState<ChatInfo?>,
    private val isChannel: MutableState<Boolean>,
    private val isPublic: MutableState<Boolean>,
) : () -> Unit {
        /**
         * Sets the saving flag and clears the old error before launching, so the spinner shows and
         * dismissal is blocked for the whole request.
         */
        override fun invoke() {
            savingUsername.value = true
            usernameError.value = null
            scope.launch {
                // A blank draft is sent as null rather than as an empty string.
                val r = repo.updateGroupUsername(groupId, usernameDraft.value.ifBlank { null })
                if (r.isSuccess) {
                    showUsernameDialog.value = false
                    chatInfo.value = repo.getChatInfo(groupId)
                    // The channel and public flags are copied only when the reloaded info is
                    // non-null.
                    chatInfo.value?.let { info ->
                        isChannel.value = info.isChannel
                        isPublic.value = info.isPublic
                    }
                    Toast.makeText(ctx, "شناسه به‌روزرسانی شد", Toast.LENGTH_SHORT).show()
                } else {
                    usernameError.value = r.exceptionOrNull()?.message ?: "خطا"
                }
                // Reached on both paths; on success it runs only after the info reload, so
                // progress stays visible until then.
                savingUsername.value = false
            }
        }
    }
