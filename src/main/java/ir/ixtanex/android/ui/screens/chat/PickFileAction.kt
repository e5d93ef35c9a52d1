package ir.ixtanex.android.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickFileAction(
    private val pickFile: ManagedActivityResultLauncher<String, Uri?>,
    private val showAttachSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachSheet.value = false
        pickFile.launch("*/*")
    }
}
