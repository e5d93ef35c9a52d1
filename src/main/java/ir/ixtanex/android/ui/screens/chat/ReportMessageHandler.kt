package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

// Click handler of the "report" menu item.
//
// Invoking it stores the message's id in `reportTargetId`, which drives the
// "report message" dialog state.
internal class ReportMessageHandler(
    private val message: Message,
    private val reportTargetId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        // The id comes from the message captured at construction, not from anything read when
        // invoked.
        reportTargetId.value = message.id
    }
}
