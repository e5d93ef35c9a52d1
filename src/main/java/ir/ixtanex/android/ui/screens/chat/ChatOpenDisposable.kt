package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import ir.ixtanex.android.service.NotificationHelper

/** پاک کردن چت باز هنگام ترک صفحه */
class ChatOpenDisposable(
    private val ctx: Context,
) : DisposableEffectResult {
    /**
     * Clears the open chat when the effect leaves; helper exceptions are swallowed so they never
     * escape disposal.
     */
    override fun dispose() {
        try {
            NotificationHelper.setOpenChat(ctx, null)
        } catch (_: Exception) {}
    }
}
