package ir.ixtanex.android.ui.screens.chat

import androidx.compose.ui.geometry.Offset

/**
 * The handler a long-press on the Send button invokes with the touch [Offset].
 * It only fires while the send button is shown and no message is being edited.
 */
internal class LongPressSendAction(
    private val showSend: Boolean,
    private val isEditing: Boolean,
    private val onLongPressSend: () -> Unit,
) : (Offset) -> Unit {
    /**
     * The offset is ignored; only showSend and isEditing, fixed at construction, decide whether it
     * fires.
     */
    override fun invoke(offset: Offset) {
        if (showSend && !isEditing) onLongPressSend()
    }
}
