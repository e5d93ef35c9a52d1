package ir.ixtanex.android.ui.screens.group

import android.net.Uri
import androidx.compose.runtime.MutableState

/** Clears the selected photo and flags it for removal. */
internal class MemberTagRemovePhoto(
    private val photoUri: MutableState<Uri?>,
    private val removePhoto: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        photoUri.value = null
        // Clearing the Uri drops a pending pick; the flag separately marks the existing photo.
        removePhoto.value = true
    }
}
