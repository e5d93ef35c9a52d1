/*
 * Shows a pause icon while the playing flag is true and a play arrow otherwise. Reading the state
 * here makes the icon follow every change of the flag. The icon has no content description.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PlayPauseIcon(playingState: MutableState<Boolean>) {
    Icon(
        if (playingState.value) Icons.Default.Pause else Icons.Default.PlayArrow,
        null
    )
}
