package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.Stable

import ir.ixtanex.android.data.model.InlineButton

/** Inline-button click handler that ignores the click. */
@Stable
internal object MessageBubbleButtonIgnored : (Long, InlineButton) -> Unit {
    /**
     * Both arguments are dropped, so inline buttons do nothing here.
     */
    override fun invoke(messageId: Long, button: InlineButton) {}
}
