/*
 * Click handler that writes its captured chat into target, marking that chat as the selected one.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatPreview

internal class SelectChatAction(private val preview: ChatPreview, private val target: MutableState<ChatPreview?>) : () -> Unit {
    override fun invoke() { target.value = preview }
}
