/*
 * Builds the lazy-list rows of a chat screen, one message bubble per message. The class is itself
 * a function on LazyListScope, so a screen can pass an instance wherever lazy list content is
 * expected. Every piece of screen state arrives as a MutableState holder owned by the caller. Each
 * row reads these holders for its flags: pending, highlighted, upload progress, decrypted payload
 * and last error. The lambdas and action objects handed to each bubble write back into the same
 * holders, such as the reply, delete, forward and report targets and the image or video viewer
 * URL.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PinnedMessage
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the MutableState holders, not their current values, so each invocation and each row reads
 * whatever the state holds at that moment.
 */
internal class ChatScreenMessageList(
    private val messages: MutableState<List<Message>>,
    private val repo: IxtanexRepository,
    private val onOpenChat: (Long) -> Unit,
    private val myId: MutableState<Long>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val info: MutableState<ChatInfo?>,
    private val e2eeFailures: MutableState<Map<Long, String>>,
    private val scope: CoroutineScope,
    private val groupId: Long,
    private val ctx: Context,
    private val pinnedMessage: MutableState<PinnedMessage?>,
    private val highlightedId: MutableState<Long?>,
    private val pendingIds: MutableState<Set<Long>>,
    private val uploadProgressMap: MutableState<Map<Long, Float>>,
    private val editingMessage: MutableState<Message?>,
    private val input: MutableState<String>,
    private val blockedByMe: MutableState<Boolean>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val replyTo: MutableState<Message?>,
    private val deleteTarget: MutableState<Message?>,
    private val forwardTarget: MutableState<Message?>,
    private val uriHandler: UriHandler,
    private val clipboard: ClipboardManager,
    private val onGroupPreview: (String, Long) -> Unit,
    private val imageViewerUrl: MutableState<String?>,
    private val videoViewerUrl: MutableState<String?>,
    private val listState: LazyListState,
    private val reportTargetId: MutableState<Long?>,
) : (LazyListScope) -> Unit {
    // Runs as the lazy list's content block and declares one keyed item per message.
    override fun invoke(lazyListScope: LazyListScope) {
        // Reverses the stored list, so its last message becomes item 0; stored [a, b, c] are
        // emitted as c, b, a.
        val messageItems = messages.value.reversed()
        // Keys rows by message id so a row keeps its identity when messages are added or removed;
        // lazy list keys must be unique, so two messages with the same id cannot share the list.
        lazyListScope.itemsIndexed(messageItems, key = { _, item -> item.id }) { _, msg ->
            val mine = msg.userId == myId.value && myId.value != 0L

            // حباب شروع گروه رسانه: چک کردن اینکه پیام قبلی هم‌گروه هست یا نه
            val prev = messages.value.reversed().getOrNull(messages.value.reversed().indexOfFirst { it.id == msg.id } - 1)
            // prev is the item before msg in reversed order, which is the message stored after it.
            // A row continues a media group only when its group id is non-null, matches prev's and
            // both have the same sender. Tracing [c, b, a] where b and c share a group and sender:
            // for b, prev is c, so the result is true. For c, the lookup index is -1, getOrNull
            // returns null, and the result is false.
            val sameGroupAsPrev = msg.mediaGroupId != null && prev?.mediaGroupId == msg.mediaGroupId && prev.userId == msg.userId

            // Payloads are keyed by message id; a message with no entry passes null as its initial
            // payload.
            val e2eePayload = e2eePayloads.value[msg.id]
            // mine is false while myId is 0, so until the own id is known every message shows an
            // avatar in chats whose kind is "group". A null info never shows avatars.
            val showAvatar = info.value?.kind == "group" && !mine
            val e2eeError = e2eeFailures.value[msg.id]
            // The handlers wrapped in remember keep their first instance across recompositions of
            // this row, while the other action objects are built anew on each composition with the
            // current msg. onForwardJump and onReplyClick each get their own
            // ChatScreenHighlightHandler built from the same arguments.
            MessageBubble(
                repo = repo,
                msg = msg,
                initialPayload = e2eePayload,
                mine = mine,
                showAvatar = showAvatar,
                lastError = e2eeError,
                mediaGroupBubble = sameGroupAsPrev,
                onMessageUpdated = remember { MessageUpdateHandler(messages, e2eePayloads) },
                onReply = ReplyClickAction(msg, editingMessage, input, blockedByMe, info, blockedMe, isMuted, mutedUntil, ctx, replyTo),
                onReact = ReactionSelectedAction(msg, scope, messages, repo, ctx),
                onEdit = StartEditAction(msg, blockedByMe, info, blockedMe, isMuted, mutedUntil, ctx, replyTo, editingMessage, e2eePayloads, input),
                onDelete = { deleteTarget.value = msg },
                onForward = { forwardTarget.value = msg },
                // Pinning isn't offered in private chats
                onPin = if (info.value?.isPrivate == true) null else PinMessageAction(scope, repo, groupId, msg, ctx, pinnedMessage),
                onInlineButton = InlineClickAction(uriHandler, clipboard, ctx, scope, onOpenChat, repo, onGroupPreview),
                onMentionClick = MentionAction(scope, repo, onGroupPreview, onOpenChat, ctx),
                onOpenChat = remember(onOpenChat) { { chatId: Long -> onOpenChat(chatId) } },
                onUserClick = OpenUserPvHandler(scope, myId, repo, onOpenChat),
                onOpenUrl = IxtanexUrlOpener(uriHandler, onOpenChat, scope, repo, ctx, onGroupPreview),
                onChatLinkClick = IxtanexUrlActionHandler(onOpenChat, scope, repo, ctx, onGroupPreview),
                onImageClick = remember { { url: String -> imageViewerUrl.value = url } },
                onVideoClick = remember { { url: String -> videoViewerUrl.value = url } },
                onForwardJump = ChatScreenHighlightHandler(scope, listState, ctx, messages, highlightedId),
                isHighlighted = highlightedId.value == msg.id,
                isPending = msg.id in pendingIds.value,
                uploadProgress = uploadProgressMap.value[msg.id],
                onReport = { reportTargetId.value = msg.id },
                isPrivateChat = info.value?.isPrivate == true,
                onPollVote = VotePollHandler(scope, repo, ctx, messages),
                onPollRetract = ClosePollHandler(scope, repo, ctx, messages),
                onDecryptRetry = DecryptRetryHandler(scope, msg, repo, groupId, ctx, e2eePayloads, messages),
                onDecryptWithKey = DecryptWithKeyHandler(scope, msg, ctx, repo, groupId, e2eePayloads, messages),
                onKeyRequest = KeyRequestHandler(scope, repo, groupId, e2eePayloads, ctx),
                onKeyShare = KeyShareHandler(ctx, e2eePayloads, scope, repo, groupId),
                onChecklistToggle = ToggleChecklistItemHandler(scope, msg, repo, groupId, ctx, e2eePayloads, messages),
                onChecklistAdd = AddChecklistItemHandler(scope, msg, ctx, repo, groupId, e2eePayloads, messages),
                onChecklistEdit = EditChecklistItemHandler(ctx, e2eePayloads, scope, repo, groupId),
                onChecklistDelete = RemoveChecklistItemHandler(scope, repo, groupId, e2eePayloads, ctx),
                onReplyClick = ChatScreenHighlightHandler(scope, listState, ctx, messages, highlightedId),
            )
        }
    }
}
