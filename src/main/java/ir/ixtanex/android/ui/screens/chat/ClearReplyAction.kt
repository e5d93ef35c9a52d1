/*
 * A no-argument callback that passes the reply-target state and null to writeReplyTo.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class ClearReplyAction(
    private val replyTo: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        writeReplyTo(replyTo, null)
    }
}
