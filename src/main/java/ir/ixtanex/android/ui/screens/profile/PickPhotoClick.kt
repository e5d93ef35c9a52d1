package ir.ixtanex.android.ui.screens.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickPhotoClick(
    private val pick: ManagedActivityResultLauncher<String, Uri?>,
    private val uploadingPhoto: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Opens the picker for any image MIME type, but only while no photo is uploading.
        if (!isUploadingPhoto(uploadingPhoto)) pick.launch("image/*")
    }
}
