package ir.ixtanex.android.ui.screens.group

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/** Launches the image picker, restricted to images. */
internal class MemberTagPickPhoto(
    private val pickPhoto: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The argument is a MIME filter; the picked Uri arrives in the launcher's callback.
        pickPhoto.launch("image/*")
    }
}
