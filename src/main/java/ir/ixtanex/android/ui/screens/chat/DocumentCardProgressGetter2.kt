package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

/**
 * Like DocumentCardProgressGetter, this reads the state value when called.
 */
internal class DocumentCardProgressGetter2(
    private val progressDelegate: MutableState<Float>,
) : () -> Float {
    override fun invoke(): Float =
        progressDelegate.value
}
