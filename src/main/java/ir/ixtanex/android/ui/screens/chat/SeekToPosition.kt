/*
 * Seeks to a position in milliseconds. The shown position is set before the seek, so it still
 * moves when no player exists or the seek throws, because that exception is swallowed.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class SeekToPosition(
    private val positionMsState: MutableLongState,
    private val playerState: MutableState<ExoPlayer?>
) : (Long) -> Unit {
    override fun invoke(positionMs: Long) {
        positionMsState.longValue = positionMs
        try { playerState.value?.seekTo(positionMs) } catch (_: Exception) { }
    }
}
