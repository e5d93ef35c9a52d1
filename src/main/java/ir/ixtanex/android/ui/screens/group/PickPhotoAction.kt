/*
 * Action that opens the content picker for the group photo.
 */
package ir.ixtanex.android.ui.screens.group

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickPhotoAction(
    private val pickGroupPhoto: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The MIME filter limits the picker to images, and the chosen Uri, or null, goes to the
        // launcher's result callback.
        pickGroupPhoto.launch("image/*")
    }
}
