/*
 * Clears the selected share chat when invoked, unless a send is in progress, so the target stays
 * fixed while sending.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatPreview

internal class ShareClearTarget(
    private val sending: MutableState<Boolean>,
    private val target: MutableState<ChatPreview?>,
) : () -> Unit {
    override fun invoke() {
        if (!sending.value) target.value = null
    }
}
