/*
 * Opens the chat's top menu by setting the shared topMenu flag to true.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenTopMenuOpenAction(
  private val topMenu: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    topMenu.value = true
  }
}
