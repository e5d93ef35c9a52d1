/*
 * Opens the current account's private chat. The user id comes from the repository, startPv is
 * called with that same id, and a non-null result goes to onOpenChat. Each failure shows a short
 * toast instead.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import android.widget.Toast
import ir.ixtanex.android.data.repository.IxtanexRepository

internal class OpenPrivateChat(
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val onOpenChat: (Long) -> Unit,
) {
    suspend fun openChat() {
        val me = repo.currentUserId()
        // A zero id counts as no identified account, so startPv is never reached with it.
        if (me == 0L) {
            Toast
                .makeText(
                    ctx,
                    "خطا در شناسایی حساب",
                    Toast.LENGTH_SHORT,
                )
                .show()
            return
        }
        // The private chat with the own account serves as saved messages.
        val id = repo.startPv(me)
        if (id != null) {
            onOpenChat(id)
        } else {
            Toast
                .makeText(
                    ctx,
                    "خطا در باز کردن پیام\u200cهای ذخیره\u200cشده",
                    Toast.LENGTH_SHORT,
                )
                .show()
        }
    }
}
