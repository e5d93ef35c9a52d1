package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

/**
 * Like DocumentSpinnerProgress, this reads the state value when called.
 */
internal class DocumentPercentProgress(
    private val progress: MutableState<Float>,
) : () -> Float {
    override fun invoke(): Float =
        progress.value
}
