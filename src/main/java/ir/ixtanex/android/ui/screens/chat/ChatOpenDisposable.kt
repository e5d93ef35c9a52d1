package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import ir.ixtanex.android.service.NotificationHelper

/** پاک کردن چت باز هنگام ترک صفحه */
class ChatOpenDisposable(
    private val ctx: Context,
    private val groupId: Long,
) : DisposableEffectResult {
    /**
     * Clears the open chat when the effect leaves, unless another chat has recorded itself since (a
     * chat-to-chat move); helper exceptions are swallowed so they never escape disposal.
     */
    override fun dispose() {
        try {
            val open = ctx.getSharedPreferences("ixtanex_notif", Context.MODE_PRIVATE).getLong("open_chat_id", -1L)
            if (open == groupId) NotificationHelper.setOpenChat(ctx, null)
        } catch (_: Exception) {}
    }
}
