/*
 * Builds the save callback for the name dialog. A draft that is blank after trimming does nothing.
 * Otherwise the repository update runs on scope, and its result decides between closing the dialog
 * and showing an error toast.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.AccountInfo
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun createSaveNameHandler(
    scope: CoroutineScope,
    nameDraftState: MutableState<String>,
    savingNameState: MutableState<Boolean>,
    repo: IxtanexRepository,
    ctx: Context,
    infoState: MutableState<AccountInfo?>,
    showNameDialogState: MutableState<Boolean>,
): () -> Unit = {
    val trimmed = nameDraftState.value.trim()
    if (trimmed.isEmpty()) Unit else {
        // Set before launching, so the dismiss handler and the button spinner react at once.
        savingNameState.value = true
        scope.launch {
            val ok = repo.updateProfileName(trimmed)
            savingNameState.value = false
            if (ok) {
                // If no account info is loaded yet, it stays null.
                infoState.value = infoState.value?.copy(fullname = trimmed)
                showNameDialogState.value = false
                Toast.makeText(ctx, "ذخیره شد", Toast.LENGTH_SHORT).show()
            } else Toast.makeText(ctx, "خطا در ذخیره", Toast.LENGTH_SHORT).show()
            Unit
        }
        Unit
    }
}
