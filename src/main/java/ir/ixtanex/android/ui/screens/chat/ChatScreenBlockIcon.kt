/*
 * Draws the leading icon of the block menu item from two shared states. While blockBusy is true it
 * shows a small spinner; otherwise it shows an icon whose shape and colour tell whether the action
 * will set or lift the block.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LockOpen

internal class ChatScreenBlockIcon(
  private val blockBusy: MutableState<Boolean>,
  private val blockedByMe: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // The busy check comes first, so the spinner replaces the icon whatever blockedByMe holds.
    if (blockBusy.value) {
          CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
          )
        } else {
          // When already blocked, this shows an open lock in the primary colour; when not, it
          // shows the block sign in the error colour. It carries no content description of its
          // own.
          Icon(
            if (blockedByMe.value) Icons.Default.LockOpen else Icons.Default.Block,
            contentDescription = null,
            tint =
              if (blockedByMe.value) {
                MaterialTheme.colorScheme.primary
              } else {
                MaterialTheme.colorScheme.error
              },
          )
        }
  }
}
