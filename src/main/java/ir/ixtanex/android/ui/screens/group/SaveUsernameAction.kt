/*
 * Starts a username save: it marks the save as running, clears any earlier error, and passes the
 * dialog and chat state to saveUsername in the caller's coroutine scope. SaveButtonLabel and
 * DismissUsernameDialogAction read the same flag, so the spinner appears and dismissal is blocked
 * from that moment.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveUsernameAction(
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
    private val isPublic: MutableState<Boolean?>,
) : () -> Unit {
    override fun invoke() {
        // Both values are set before the coroutine launches, so the UI shows the pending save at
        // once.
        savingUsername.value = true; usernameError.value = null
        scope.launch {
            saveUsername(repo, groupId, ctx, usernameDraft, savingUsername, showUsernameDialog, chatInfo, isChannel, isPublic, usernameError)
        }
    }
}
