/*
 * Pauses the current player if it is playing and starts it otherwise. It does nothing while no
 * player exists, and exceptions from the player are swallowed.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class PlayPauseToggle(private val playerState: MutableState<ExoPlayer?>) : () -> Unit {
    override fun invoke() {
        val player = playerState.value ?: return
        try { if (player.isPlaying) player.pause() else player.play() } catch (_: Exception) { }
    }
}
