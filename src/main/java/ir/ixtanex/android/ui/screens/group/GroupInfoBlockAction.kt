package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Blocks or unblocks the PV contact through the repository before updating the UI.
 */


private fun GroupInfoBlockAction(scope: CoroutineScope, blockedByMe: MutableState<Boolean>, blockBusy: MutableState<Boolean>, repo: IxtanexRepository, ctx: Context, otherId: MutableState<Long>, showPvMenu: MutableState<Boolean>) {
    // The target state is read before launching, and blockedByMe is left unchanged until the
    // repository answers.
    val want = !blockedByMe.value
    blockBusy.value = true
    scope.launch {
        // A null result means failure. Otherwise blocked is the resulting state, stored instead of
        // want.
        val blocked = repo.setBlocked(otherId.value, want)
        blockBusy.value = false
        if (blocked != null) {
            blockedByMe.value = blocked
            showPvMenu.value = false
            Toast.makeText(ctx, if (blocked) "کاربر بلاک شد" else "بلاک برداشته شد", Toast.LENGTH_SHORT).show()
        } else Toast.makeText(ctx, "خطا در بلاک/آنبلاک", Toast.LENGTH_SHORT).show()
    }
}
