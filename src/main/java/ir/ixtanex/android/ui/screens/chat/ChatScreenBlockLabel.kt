/*
 * Shows the block menu item's text: the unblock wording in the primary colour when blockedByMe is
 * true, otherwise the block wording in the error colour, matching the icon.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatScreenBlockLabel(
  private val blockedByMe: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Text(
      if (blockedByMe.value) "رفع بلاک" else "بلاک کردن",
      color = if (blockedByMe.value) {
            MaterialTheme.colorScheme.primary
          } else {
            MaterialTheme.colorScheme.error
          },
    )
  }
}
