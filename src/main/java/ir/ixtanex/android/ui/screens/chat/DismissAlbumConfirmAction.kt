/*
 * Callable that dismisses the album confirm dialog by setting showAlbumConfirm to false, without
 * sending anything.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class DismissAlbumConfirmAction(
  private val showAlbumConfirm: MutableState<Boolean>,
) : () -> Unit {
  override operator fun invoke() {
    showAlbumConfirm.value = false
  }
}
