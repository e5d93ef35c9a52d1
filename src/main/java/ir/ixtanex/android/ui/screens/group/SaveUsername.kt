/*
 * Submits the trimmed username draft and clears savingUsername whatever the outcome. On success it
 * closes the dialog, reloads chatInfo from the repository, and shows a toast saying whether a
 * username was set or removed. For non-channels it also refreshes isPublic, preferring the
 * repository value over the reloaded chat info, so the reload must come first. On failure the
 * dialog stays open and usernameError gets the exception message or a generic fallback.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun saveUsername(
    repo: IxtanexRepository,
    groupId: Long,
    ctx: Context,
    usernameDraft: MutableState<String>,
    savingUsername: MutableState<Boolean>,
    showUsernameDialog: MutableState<Boolean>,
    chatInfo: MutableState<ChatInfo?>,
    isChannel: MutableState<Boolean>,
    isPublic: MutableState<Boolean?>,
    usernameError: MutableState<String?>,
) {
    val result = repo.setGroupUsername(groupId, usernameDraft.value.trim())
    savingUsername.value = false
    if (result.isSuccess) {
        showUsernameDialog.value = false
        chatInfo.value = repo.getChatInfo(groupId)
        // A null or blank result value counts as the username being removed.
        val usernameLabel =
            if (!result.getOrNull().isNullOrBlank()) {
                "نام کاربری ثبت شد"
            } else {
                "نام کاربری حذف شد"
            }
        if (isChannel.value) {
            Toast.makeText(ctx, usernameLabel, Toast.LENGTH_SHORT).show()
        } else {
            // Fall back to the cached chat info when the server has no value
            val persistedPublic = repo.getGroupIsPublic(groupId)
            isPublic.value = persistedPublic ?: chatInfo.value?.isPublic
            Toast.makeText(ctx, usernameLabel, Toast.LENGTH_SHORT).show()
        }
    } else {
        usernameError.value = result.exceptionOrNull()?.message ?: "خطا"
    }
}
