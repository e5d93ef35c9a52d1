/*
 * Handles the block item: closes the top menu, then raises the block confirmation instead of
 * blocking directly.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenTopMenuBlockAction(
  private val topMenu: MutableState<Boolean>,
  private val showBlockConfirm: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    topMenu.value = false
    showBlockConfirm.value = true
  }
}
