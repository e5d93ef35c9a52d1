package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast

internal class InviteSentToast(
    private val ctx: Context
) : Function0<Unit> {
    override fun invoke() {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(ctx, "دعوت ارسال شد", 0).show()
    }
}
