/*
 * Shows a short toast with a fixed message on the given context when invoked.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast

internal class InviteSentToast(
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(ctx, "دعوت ارسال شد", Toast.LENGTH_SHORT).show()
    }
}
