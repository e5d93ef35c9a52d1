/*
 * Builds the body of the chat's top dropdown menu from MutableState flags owned by the caller.
 * Because their values are read inside this composable, changes to blockable, blockBusy or
 * blockedByMe recompose the menu. Neither item acts directly: each click only closes the menu and
 * sets a confirmation flag.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatScreenTopMenuContent(
  private val otherId: Long,
  private val blockable: MutableState<Boolean>,
  private val blockBusy: MutableState<Boolean>,
  private val blockedByMe: MutableState<Boolean>,
  private val topMenu: MutableState<Boolean>,
  private val showBlockConfirm: MutableState<Boolean>,
  private val showDeleteConfirm: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
          // The block item appears only when blockable is true and otherId is non-zero; for
          // example, otherId 0 hides it even while blockable holds true.
          if (blockable.value && otherId != 0L) {
            // Clicks are disabled while blockBusy is true, and the label and icon follow
            // blockedByMe. remember keeps one action instance across recompositions, bound to the
            // state objects captured on first composition.
            DropdownMenuItem(
              text = { ChatScreenBlockLabel(blockedByMe)() },
              onClick = remember { ChatScreenTopMenuBlockAction(topMenu, showBlockConfirm) },
              leadingIcon = { ChatScreenBlockIcon(blockBusy, blockedByMe)() },
              modifier = Modifier.padding(horizontal = 4.dp),
              enabled = !blockBusy.value,
            )
          }
          HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
          )
          // Delete is offered whatever blockable or otherId hold.
          DropdownMenuItem(
            text = { Text("حذف گفتگو") },
            onClick = remember { ChatScreenTopMenuDeleteAction(topMenu, showDeleteConfirm) },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
            modifier = Modifier.padding(horizontal = 4.dp),
          )
        }
  }
}
