/*
 * Gates the start of voice recording on the chat's block and mute states.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo

/** Starts a voice recording unless sending is blocked in this chat. */
internal class VoiceStartAction(
    private val voice: VoiceRecorder,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // A null result from sendBlockedMessage means sending is allowed, and any other value is
        // the text shown to the user.
        val blockReason = sendBlockedMessage(blockedByMe, info, blockedMe, isMuted, mutedUntil)
        // Exactly one branch runs: either a long Toast or voice.start(), never both.
        if (blockReason != null) Toast.makeText(ctx, blockReason, Toast.LENGTH_LONG).show() else voice.start()
    }
}
