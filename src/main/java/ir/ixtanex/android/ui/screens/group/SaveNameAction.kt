/*
 * Saves the trimmed name draft for the group through the repository in a coroutine on the given
 * scope. On success it closes the dialog, reloads the chat info and shows a toast. On failure it
 * keeps the dialog open and shows the exception message, or a fallback, as the error.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveNameAction(
    private val scope: CoroutineScope,
    private val savingName: MutableState<Boolean>,
    private val nameError: MutableState<String?>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val context: Context,
    private val nameDraft: MutableState<String>,
    private val showNameDialog: MutableState<Boolean>,
    private val chatInfo: MutableState<ChatInfo?>,
) : () -> Unit {
        override fun invoke() {
            // Set before launching, so the spinner appears and dismissal is blocked while the
            // request runs.
            savingName.value = true
            nameError.value = null
            scope.launch {
                val result = repo.updateGroupName(groupId, nameDraft.value.trim())
                // Cleared before the result is checked, so both success and failure re-enable the
                // dialog.
                savingName.value = false
                result.fold(
                    onSuccess = {
                        showNameDialog.value = false
                        chatInfo.value = repo.getChatInfo(groupId)
                        Toast.makeText(context, "نام به‌روزرسانی شد", Toast.LENGTH_SHORT).show()
                    },
                    onFailure = { nameError.value = it.message ?: "خطا" },
                )
            }
        }
    }
