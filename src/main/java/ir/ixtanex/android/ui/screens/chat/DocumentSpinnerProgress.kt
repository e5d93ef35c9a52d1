/*
 * Returns the current progress value on each call, so every read sees the latest state.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class DocumentSpinnerProgress(
    private val progress: MutableState<Float>,
) : () -> Float {
    override fun invoke(): Float =
        progress.value
}
