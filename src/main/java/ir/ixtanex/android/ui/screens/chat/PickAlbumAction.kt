package ir.ixtanex.android.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickAlbumAction(
    private val pickAlbum: ManagedActivityResultLauncher<String, List<Uri>>,
    private val showAttachSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The attach sheet is closed before the picker is launched.
        showAttachSheet.value = false
        pickAlbum.launch("image/*")
    }
}
