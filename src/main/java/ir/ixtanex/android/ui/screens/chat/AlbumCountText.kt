/*
 * Shows how many picked items will be sent as one album, reading albumUris.value so the count
 * recomposes whenever the list changes.
 */
package ir.ixtanex.android.ui.screens.chat

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AlbumCountText(
  private val albumUris: MutableState<List<Uri>>,
) {
  @Composable
  operator fun invoke() {
    Text(
      text = albumUris.value.size.toString() + " عکس/ویدئو به‌صورت یک آلبوم در این گفتگو ارسال می‌شود.",
    )
  }
}
