/*
 * Confirms a chat deletion: it raises the busy flag, calls the repository inside the caller's
 * coroutine scope, then clears the flag and shows either an error toast or a success toast. On
 * success it also closes the confirmation and navigates back. DeleteButtonLabel and
 * DismissDeleteConfirmAction read the same flag, so the spinner shows and the dialog stays open
 * until the call returns.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DeleteChatAction(
    private val scope: CoroutineScope,
    private val deleteBusy: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val onBack: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Set before the coroutine launches, so the spinner and the dismiss guard take effect at
        // once.
        deleteBusy.value = true
        scope.launch {
            val ok = repo.deleteChat(groupId, "pv")
            // Cleared on both outcomes, so a failed delete leaves the dialog open for a retry.
            deleteBusy.value = false
            if (!ok) {
                Toast.makeText(
                    ctx,
                    "خطا در حذف گفتگو",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showDeleteConfirm.value = false
                Toast.makeText(
                    ctx,
                    "گفتگو حذف شد",
                    Toast.LENGTH_SHORT
                ).show()
                // Navigate back twice, with a short pause in between
                onBack()
                delay(150)
                onBack()
            }
        }
    }


}
