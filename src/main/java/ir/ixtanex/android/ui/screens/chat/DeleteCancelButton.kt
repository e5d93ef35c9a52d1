/*
 * Cancel button for the delete-message dialog. A click sets deleteTarget to null, clearing the
 * pending message without touching the message itself or any list.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class DeleteCancelButton(
  private val deleteTarget: MutableState<Message?>,
) {
  @Composable
  operator fun invoke() {
    TextButton(
      onClick = {
        deleteTarget.value = null
      },
      content = { Text("انصراف") },
    )
  }
}
