/*
 * Renders the confirm button of the album-send dialog. A click first sets showAlbumConfirm to
 * false. It then hands the scope, context, repository, group id, the sending and e2ee state
 * holders and the current URI list to sendAlbum.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class AlbumConfirmSendButton(
  private val showAlbumConfirm: MutableState<Boolean>,
  private val albumUris: MutableState<List<Uri>>,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val repo: IxtanexRepository,
  private val groupId: Long,
  private val sending: MutableState<Boolean>,
  private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
) {
  @Composable
  operator fun invoke() {
    Button(
      onClick = {
        showAlbumConfirm.value = false
        sendAlbum(scope, ctx, repo, groupId, sending, e2eeState, albumUris.value)
      },
      content = { Text("ارسال") },
    )
  }
}
