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
    private val chatInfo: MutableState<ChatInfo>,
) : () -> Unit {
    override fun invoke() {
        // Raised before launching so dismissal is ignored until the request returns; the previous
        // error is cleared.
        savingUsername.value = true; usernameError.value = null
        scope.launch {
            val u = usernameDraft.value.trim()
            val r = repo.setGroupUsername(groupId, u)
            // Reset on both outcomes, before branching.
            savingUsername.value = false
            if (r.isFailure) {
                // Falls back to a generic text when the failure has no message.
                usernameError.value = r.exceptionOrNull()?.message ?: "خطا"
            } else {
                showUsernameDialog.value = false
                chatInfo.value = repo.getChatInfo(groupId)
                // A null or blank result means the username was removed rather than set.
                val newU = r.getOrNull()
                Toast.makeText(
                    ctx,
                    if (newU.isNullOrBlank()) "نام کاربری حذف شد" else "نام کاربری ثبت شد",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }


}
