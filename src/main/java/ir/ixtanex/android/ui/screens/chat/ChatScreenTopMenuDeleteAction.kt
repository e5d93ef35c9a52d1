/*
 * Handles the delete item: closes the top menu and raises the delete confirmation rather than
 * deleting at once.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenTopMenuDeleteAction(
  private val topMenu: MutableState<Boolean>,
  private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    topMenu.value = false
    showDeleteConfirm.value = true
  }
}
