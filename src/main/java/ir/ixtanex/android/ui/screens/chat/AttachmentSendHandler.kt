/*
 * Builds the callback that the attachment preview runs with the user's caption. It first clears
 * the pending attachment and then passes the captured attachment, the caption and all shared chat
 * state to uploadAndSendAttachment. The preview is cleared before the upload is started. The
 * trailing Unit makes the lambda a (String) -> Unit whatever uploadAndSendAttachment returns. No
 * remember is used, so each recomposition builds a new lambda around the current arguments.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AttachmentSendHandler(
    attachment: PendingAttachment,
    pendingAttachment: MutableState<PendingAttachment?>,
    scope: CoroutineScope,
    ctx: Context,
    repo: IxtanexRepository,
    groupId: Long,
    blockedByMe: MutableState<Boolean>,
    info: MutableState<ChatInfo?>,
    blockedMe: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    mutedUntil: MutableState<String?>,
    e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    e2eeError: MutableState<String?>,
    attachBusy: MutableState<Boolean>,
    replyTo: MutableState<Message?>,
    myId: MutableState<Long>,
    messages: MutableState<List<Message>>,
    pendingIds: MutableState<Set<Long>>,
    uploadProgressMap: MutableState<Map<Long, Float>>,
    pendingScroll: MutableState<Boolean>,
    lastId: MutableState<Long>,
) = { caption: String ->
    pendingAttachment.value = null
    uploadAndSendAttachment(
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
        attachBusy,
        replyTo,
        myId,
        messages,
        pendingIds,
        uploadProgressMap,
        pendingScroll,
        lastId,
        attachment,
        caption
    )
    Unit
}
