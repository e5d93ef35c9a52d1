/*
 * Disposal handler that releases the player, ignoring any exception, and then clears the shared
 * player state. After that, the toggle and seek handlers find no player and do nothing.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

private class ReleaseExoPlayer(private val player: ExoPlayer, private val playerState: MutableState<ExoPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        try { player.release() } catch (_: Exception) { }
        playerState.value = null
    }
}
