/*
 * Adapts sendVoiceClip to a one-argument callback that takes a finished VoiceClip, so recorder
 * code can hand clips straight to the chat. The constructor binds the scope, repository, group id
 * and the screen's shared state objects once, and each call adds only the clip.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

/** Sends a finished voice clip to the chat. */
internal class VoiceClipSendAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    private val e2eeError: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val replyTo: MutableState<Message?>,
    private val messages: MutableState<List<Message>>,
    private val myId: MutableState<Long>,
    private val lastId: MutableState<Long>,
    private val pendingScroll: MutableState<Boolean>,
) : (VoiceClip) -> Unit {
    /**
     * Launches nothing itself: sendVoiceClip receives the scope and is called directly on the
     * caller's thread.
     */
    override fun invoke(clip: VoiceClip) {
        // The clip goes last, after all bound states, matching the parameter order of
        // sendVoiceClip.
        sendVoiceClip(
            scope,
            ctx,
            repo,
            groupId,
            blockedByMe,
            info,
            blockedMe,
            isMuted,
            mutedUntil,
            e2eeState,
            e2eeError,
            sending,
            replyTo,
            messages,
            myId,
            lastId,
            pendingScroll,
            clip,
        )
    }
}
