/*
 * Toggles the current user's block on the other participant: it sets blockBusy, asks the
 * repository for the opposite of blockedByMe, then writes the outcome back to shared state and
 * shows a toast.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenBlockAction(
    private val scope: CoroutineScope,
    private val blockBusy: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val otherId: Long,
    private val ctx: Context,
    private val blockedByMe: MutableState<Boolean>,
    private val showBlockConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        blockBusy.value = true
        scope.launch {
            val want = !blockedByMe.value
            val ok = repo.setBlocked(otherId, want)
            blockBusy.value = false
            // A null result counts as failure and leaves blockedByMe and the dialog unchanged;
            // otherwise the returned value, not want, becomes the new state.
            if (ok != null) {
                blockedByMe.value = ok
                showBlockConfirm.value = false
                Toast.makeText(ctx, if (ok) "کاربر بلاک شد" else "بلاک برداشته شد", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(ctx, "خطا در بلاک/آنبلاک", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
