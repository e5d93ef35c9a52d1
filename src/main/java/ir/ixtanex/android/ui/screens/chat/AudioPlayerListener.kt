/*
 * Mirrors an ExoPlayer's events into Compose state. The playing flag follows onIsPlayingChanged,
 * and the duration is stored once the player is ready. When playback ends, the flag is cleared and
 * both the shown position and the player go back to zero.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

private class AudioPlayerListener(
    private val playingState: MutableState<Boolean>,
    private val exo: ExoPlayer,
    private val durationMsState: MutableLongState,
    private val positionMsState: MutableLongState
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            // Keep the previous duration when the player reports none yet
            val d = exo.duration.takeIf { it > 0 } ?: durationMsState.longValue
            durationMsState.longValue = d
        }
        if (playbackState == Player.STATE_ENDED) {
            playingState.value = false
            positionMsState.longValue = 0L
            // Rewinding here lets the next play start from the beginning instead of sitting at the
            // end.
            exo.seekTo(0L)
        }
    }
}
