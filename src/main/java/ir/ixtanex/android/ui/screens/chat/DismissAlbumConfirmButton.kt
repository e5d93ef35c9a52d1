/*
 * Cancel button of the album confirm dialog. Unlike the send button, it only sets showAlbumConfirm
 * to false and leaves albumUris as they are.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DismissAlbumConfirmButton(
  private val showAlbumConfirm: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    TextButton(
      onClick = {
        showAlbumConfirm.value = false
      },
      content = { Text("انصراف") },
    )
  }
}
