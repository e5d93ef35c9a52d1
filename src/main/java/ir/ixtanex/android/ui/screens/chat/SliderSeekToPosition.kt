/*
 * Slider handler that sets the shown position and then seeks the player there, if one exists,
 * swallowing any exception from the seek.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class SliderSeekToPosition(
    private val positionMsState: MutableLongState,
    private val playerState: MutableState<ExoPlayer?>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        // The slider value is truncated toward zero, so 1234.9 becomes 1234 ms.
        val positionMs = value.toLong()
        positionMsState.longValue = positionMs
        try { playerState.value?.seekTo(positionMs) } catch (_: Exception) { }
    }
}
