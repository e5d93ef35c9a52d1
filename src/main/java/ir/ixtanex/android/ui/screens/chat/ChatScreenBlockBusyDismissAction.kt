/*
 * Closes the top menu on dismiss, but keeps it open while a block request is still busy.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenBlockBusyDismissAction(
  private val blockBusy: MutableState<Boolean>,
  private val topMenu: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    if (!blockBusy.value) topMenu.value = false
  }
}
