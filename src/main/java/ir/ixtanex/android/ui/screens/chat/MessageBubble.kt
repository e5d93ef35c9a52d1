/*
 * One message row of the chat: the bubble with its reply quote, forwarded header, body by kind
 * (text, photo, video, voice, document, location, poll, checklist), inline buttons, reactions and
 * the long-press menu; plus the cards and menu items the bubble is built from.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.ixtanex.android.R
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.model.ChecklistItem
import ir.ixtanex.android.data.model.ChecklistPayload
import ir.ixtanex.android.data.model.InlineButton
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PollPayload
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.IxtanexUrlAction
import ir.ixtanex.android.ui.components.LocationPreview
import ir.ixtanex.android.ui.components.MessageContent
import ir.ixtanex.android.ui.components.SwipeToReply
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.components.buildMessageAnnotatedString
import ir.ixtanex.android.ui.components.serverBase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Full URL of a photo path the server gave (or a local uri of a pending upload), on the app's server. */
internal fun mediaUrl(path: String) = if ("://" in path) path else serverBase() + path.trimStart('/')

/**
 * A value that already contains "://" is returned unchanged, which covers full URLs and local
 * uris. Any other value is treated as a file name under "documents/" and passed through mediaUrl,
 * so "a.pdf" becomes serverBase() + "documents/a.pdf".
 */
internal fun documentUrl(doc: String) = if ("://" in doc) doc else mediaUrl("documents/$doc")

/**
 * The six emoji shown in a row at the top of the long-press menu; tapping one reacts with it and
 * closes the menu.
 */
private val quickReactions = listOf("👍", "❤️", "😂", "🔥", "😮", "😢")

/**
 * Renders one message and picks what to show in a fixed order. System messages return early with
 * only a centred label. Otherwise it shows, in order of precedence: a decrypted payload (checklist
 * or generic), still-encrypted content with its key buttons, a poll, a plain checklist, and
 * finally media chosen by messageType followed by the text. Inline buttons, reactions and the
 * footer are drawn after the body.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    repo: IxtanexRepository,
    msg: Message,
    initialPayload: IxtanexRepository.E2eePayload?,
    mine: Boolean,
    showAvatar: Boolean,
    lastError: String?,
    mediaGroupBubble: Boolean,
    onMessageUpdated: (Long, IxtanexRepository.E2eePayload) -> Unit,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onForward: () -> Unit,
    onPin: (() -> Unit)?,
    onInlineButton: (Long, InlineButton) -> Unit,
    onMentionClick: (String) -> Unit,
    onOpenChat: (Long) -> Unit,
    onUserClick: (Long) -> Unit,
    onOpenUrl: (String) -> Unit,
    onChatLinkClick: (IxtanexUrlAction) -> Unit,
    onImageClick: (String) -> Unit,
    onVideoClick: (String) -> Unit,
    onForwardJump: (Long) -> Unit,
    isHighlighted: Boolean,
    isPending: Boolean,
    uploadProgress: Float?,
    onReport: () -> Unit,
    isPrivateChat: Boolean,
    onPollVote: (Long, Int) -> Unit,
    onPollRetract: (Long) -> Unit,
    onDecryptRetry: () -> Unit,
    onDecryptWithKey: () -> Unit,
    onKeyRequest: () -> Unit,
    onKeyShare: () -> Unit,
    onChecklistToggle: ((Long) -> Unit)? = null,
    onChecklistAdd: ((Long, String) -> Unit)? = null,
    onChecklistEdit: ((Long, Long) -> Unit)? = null,
    onChecklistDelete: ((Long, Long) -> Unit)? = null,
    onReplyClick: ((Long) -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val showMenu = remember { mutableStateOf(false) }
    // Receives the bubble's measured width in pixels from the onSizeChanged callback on the
    // Surface below.
    val bubbleWidthPx = remember { mutableIntStateOf(0) }
    // Keyed on msg.id, so a composable reused for another message starts with no decrypt error.
    val decryptError = remember(msg.id) { mutableStateOf<String?>(null) }
    // The payload is not stored locally. A successful decrypt reaches the screen only after the
    // parent takes it through onMessageUpdated and passes it back as initialPayload.
    val payload = initialPayload
    // Encrypted content is decrypted here once; the parent keeps the payload.
    LaunchedEffect(msg.id, msg.content) {
        // Decryption runs only when the parent has no payload yet and the content carries the
        // "C2:" prefix. The effect reruns whenever the id or the content changes.
        if (payload == null && msg.content.startsWith("C2:")) {
            // A message with no groupId is decrypted with group id 0. A failure without a message
            // stores a fixed fallback text, so the encrypted branch below always gets a non-null
            // error.
            repo.e2eeDecrypt(msg.groupId ?: 0L, msg.content, msg.id)
                .onSuccess { onMessageUpdated(msg.id, it) }
                .onFailure { decryptError.value = it.message ?: "رمزگشایی ممکن نشد" }
        }
    }
    // System messages skip the swipe, avatar, reactions and footer. They get a tappable pill whose
    // long press opens a small reply/delete menu.
    if (msg.isSystem == 1) {
        Box(Modifier.fillMaxWidth().padding(6.dp), contentAlignment = Alignment.Center) {
            Text(
                msg.content, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                    .combinedClickable(onClick = MessageBubbleNoOp, onLongClick = SystemMessageLongPress(haptic, showMenu))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
            // The menu's items are built from the reply and delete callbacks plus showMenu. The
            // resulting lambda is invoked with the menu's own scope as its receiver.
            DropdownMenu(showMenu.value, onDismissRequest = MessageBubbleDismissMenu(showMenu)) { DropdownMenuContent(onReply, onDelete, showMenu)(this) }
        }
        // The early return keeps the regular bubble layout from also being drawn for a system
        // message.
        return
    }
    // The whole regular bubble sits inside SwipeToReply, so a swipe anywhere on the row triggers
    // onReply.
    SwipeToReply(onReply = onReply) {
        // Own messages align to the end, others to the start. Bubbles in a media group get 1dp
        // vertical padding instead of 3dp so they sit tightly together.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (mediaGroupBubble) 1.dp else 3.dp),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            if (showAvatar) {
                // Tapping the avatar hands the message's sender to onUserClick through UserClick.
                Box(Modifier.clip(RoundedCornerShape(50)).clickable(onClick = UserClick(onUserClick, msg))) { UserAvatar(msg.profile, 32) }
                Spacer(Modifier.width(6.dp))
            }
            // The Box holds both the Surface and the DropdownMenu, so the long-press menu is
            // anchored to the bubble itself.
            Box {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = when {
                        // Highlighting is checked first, so a highlighted message uses the
                        // tertiary colour even when it is the user's own.
                        isHighlighted -> MaterialTheme.colorScheme.tertiaryContainer
                        mine -> MaterialTheme.colorScheme.primaryContainer
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    },
                    modifier = Modifier.widthIn(max = 300.dp)
                        .onSizeChanged(MessageBubbleWidthCallback(bubbleWidthPx))
                        .combinedClickable(onClick = NoOpClick, onLongClick = LongPressHandler(haptic, onLongPress, showMenu)),
                ) {
                    Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The sender name appears only with the avatar and never inside a media
                        // group. It falls back from fullname to username to an empty string.
                        if (showAvatar && !mediaGroupBubble) {
                            Text(msg.fullname ?: msg.username ?: "", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        }
                        // A forwarded message shows its source. Tapping that line jumps to
                        // forwardedFromMsgId through onForwardJump.
                        msg.forwardedFrom?.let {
                            Text(
                                "فرواردشده از $it", style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.clickable { onForwardJump(msg.forwardedFromMsgId) },
                            )
                        }
                        // Any replyTo above zero counts as a reply and draws the quoted block.
                        // Tapping the block goes through MessageBubbleReplyClick with the optional
                        // onReplyClick.
                        if (msg.replyTo > 0) {
                            Column(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
                                    .clickable(onClick = MessageBubbleReplyClick(msg, onReplyClick)).padding(6.dp),
                            ) {
                                Text(msg.replySender ?: "", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                                // A quoted text that is null, or that still starts with "C2:", is
                                // replaced by a fixed placeholder word. Encrypted text is never
                                // shown in the quote.
                                Text(msg.replyContent?.takeUnless { it.startsWith("C2:") } ?: "پیام", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // This one renderer serves both the decrypted payload branch and the plain
                        // message branch. Both therefore get the same mention, link and long-press
                        // handling.
                        val messageText: @Composable (String) -> Unit = { text ->
                            MessageTextContent(
                                msg, text, onMentionClick, onOpenChat, onOpenUrl, onChatLinkClick,
                                MessageBubbleLongPress(haptic, showMenu, onLongPress),
                            )
                        }
                        when {
                            // A decrypted checklist payload is turned into a card whose item ids
                            // are list positions. This is the only branch that passes delete and
                            // edit handlers.
                            payload?.kind == "checklist" -> ChecklistCard(
                                payload.toChecklist(msg.id),
                                onToggle = MessageBubbleChecklistToggle(onChecklistToggle),
                                onAdd = MessageBubbleChecklistAdd(msg, onChecklistAdd),
                                onDelete = MessageBubbleChecklistDelete(msg, onChecklistDelete),
                                onEdit = MessageBubbleChecklistEdit(msg, onChecklistEdit),
                            )
                            // A generic decrypted payload shows, in order, a map when both
                            // coordinates exist, the attachment name, then its text or caption if
                            // not blank.
                            payload != null -> {
                                if (payload.lat != null && payload.lng != null) LocationPreview(payload.lat, payload.lng, Modifier.width(240.dp))
                                payload.name?.let { Text("📎 $it", style = MaterialTheme.typography.bodySmall) }
                                (payload.text ?: payload.caption).takeIf { it.isNotBlank() }?.let { messageText(it) }
                            }
                            // This branch is reached only when there is no payload and the content
                            // is still encrypted. The parent's lastError takes precedence over the
                            // local decrypt error. Without any error only a lock and an ellipsis
                            // are shown. Once an error exists, four recovery buttons appear in two
                            // rows.
                            msg.content.startsWith("C2:") -> {
                                val err = lastError ?: decryptError.value
                                Text(if (err != null) "🔒 $err" else "🔒 …", style = MaterialTheme.typography.bodySmall)
                                if (err != null) Row {
                                    TextButton(onClick = onDecryptRetry) { Text("تلاش دوباره") }
                                    TextButton(onClick = onDecryptWithKey) { Text("دریافت کلید") }
                                }
                                if (err != null) Row {
                                    TextButton(onClick = onKeyRequest) { Text("درخواست کلید") }
                                    TextButton(onClick = onKeyShare) { Text("وضعیت کلیدها") }
                                }
                            }
                            // Vote and close clicks are wrapped together with the poll itself, so
                            // each handler can pass on the poll's identity along with its own
                            // argument.
                            msg.poll != null -> PollCard(msg.poll, onVote = PollOptionClick(onPollVote, msg.poll), onClose = PollCloseClick(onPollRetract, msg.poll))
                            // A plain, unencrypted checklist is given only toggle and add
                            // handlers.
                            msg.checklist != null -> ChecklistCard(
                                msg.checklist,
                                onToggle = MessageBubbleNestedChecklistToggle(onChecklistToggle),
                                onAdd = MessageBubbleNestedChecklistAdd(msg.checklist, onChecklistAdd),
                            )
                            else -> {
                                // A location map is drawn only when isLocation is 1 and both
                                // coordinates are present. It is drawn above any media.
                                if (msg.isLocation == 1 && msg.lat != null && msg.lng != null) LocationPreview(msg.lat, msg.lng, Modifier.width(240.dp))
                                // A "file" whose display name (or, failing that, its path) passes
                                // isAudioDocument is played inline; other files show a document
                                // card. Any other messageType draws no media, only the text.
                                when (msg.messageType) {
                                    "image" -> MessageImage(msg, onImageClick, uploadProgress)
                                    "video" -> MessageVideo(msg, ctx, onVideoClick, mine)
                                    "audio" -> MessageAudioPlayer(msg, ctx, mine)
                                    "file" -> if (isAudioDocument(msg.documentName ?: msg.document ?: "")) MessageAudioPlayer(msg, ctx, mine)
                                              else MessageFile(msg, ctx, mine, uploadProgress)
                                }
                                // A non-blank content string is drawn under the media as the
                                // caption or body.
                                if (msg.content.isNotBlank()) messageText(msg.content)
                            }
                        }
                        // Each keyboard row becomes a Row of equally weighted buttons that share
                        // its width. While the message is still pending, taps go to
                        // MessageBubbleButtonIgnored instead of onInlineButton.
                        msg.inlineKeyboard?.inlineKeyboard?.forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                row.forEach { b ->
                                    val onButton = if (isPending) MessageBubbleButtonIgnored else onInlineButton
                                    OutlinedButton(onClick = { onButton(msg.id, b) }, modifier = Modifier.weight(1f)) {
                                        Text(b.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                        // Each reaction chip shows its emoji and count, for example "👍 3". A
                        // reaction the user made is tinted with the primary colour at 25% alpha.
                        if (msg.reactions.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            msg.reactions.forEach { r ->
                                Surface(
                                    shape = RoundedCornerShape(12.dp),
                                    color = if (r.mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surface,
                                    modifier = Modifier.clickable(onClick = ReactionClick(onReact, r)),
                                ) { Text("${r.reaction} ${r.count}", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 12.sp) }
                            }
                        }
                        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            if (msg.editedAt != null) Text("ویرایش‌شده", style = MaterialTheme.typography.labelSmall)
                            // Skips the first 11 characters and keeps the next 5. For a timestamp
                            // whose time of day starts at index 11, this leaves the hours and
                            // minutes.
                            Text(msg.createdAt.drop(11).take(5), style = MaterialTheme.typography.labelSmall)
                            // Only own messages get a status mark. Pending shows a clock. A
                            // private chat shows two ticks once read. A group shows two ticks plus
                            // the reader count, so 3 readers gives "✓✓ 3"; with no readers it
                            // shows one tick.
                            if (mine) Text(
                                when {
                                    isPending -> "🕓"
                                    isPrivateChat -> if (msg.read) "✓✓" else "✓"
                                    else -> if (msg.readers > 0) "✓✓ ${msg.readers}" else "✓"
                                },
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                DropdownMenu(showMenu.value, onDismissRequest = MessageBubbleDismissMenu(showMenu)) {
                    Row(Modifier.padding(horizontal = 8.dp)) {
                        // Each quick reaction closes the menu and calls onReact with its emoji
                        // through MessageBubbleReactAction.
                        quickReactions.forEach { e ->
                            Text(e, Modifier.clickable(onClick = MessageBubbleReactAction(showMenu, e, onReact)).padding(6.dp), fontSize = 20.sp)
                        }
                    }
                    // The remaining entries come from the message, ownership, the callbacks and
                    // the context. onPin is nullable and passed on as it is.
                    MessageBubbleMenuContent(msg, mine, showMenu, onReply, onForward, onPin, onReport, onEdit, onDelete, ctx)
                }
            }
        }
    }
}

/** An encrypted checklist payload as a card's checklist; item ids are their positions. */
private fun IxtanexRepository.E2eePayload.toChecklist(messageId: Long): ChecklistPayload {
    val arr = items
    // When items is null the range is empty, so the forced unwrap on the next line is never
    // reached. Each entry is read as a JSON object.
    val list = (0 until (arr?.length() ?: 0)).map { i ->
        val o = arr!!.getJSONObject(i)
        // The id is the item's index in the array, so ids are stable only while the order stays
        // the same. A missing "done" flag counts as not done.
        ChecklistItem(id = i.toLong(), text = o.optString("text"), isDone = o.optBoolean("done", false))
    }
    // The total and done counts come from the built list, so three items with one done give total
    // 3 and done 1. A null title becomes an empty string.
    return ChecklistPayload(messageId, title ?: "", closed, list.size, list.count { it.isDone }, list)
}

/** Message text with mentions and links; text the link patterns cannot read stays plain. */
@Composable
internal fun MessageTextContent(
    message: Message,
    text: String = message.content,
    onMentionClick: ((String) -> Unit)? = null,
    onGroupClick: ((Long) -> Unit)? = null,
    onUrlClick: ((String) -> Unit)? = null,
    onIxtanexLink: ((IxtanexUrlAction) -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    // The annotated string is built once per text only to test whether it throws; the result
    // itself is discarded. The cache key is the text alone, so the link colour does not trigger a
    // recheck.
    val readable = remember(text) { runCatching { buildMessageAnnotatedString(text, linkColor) }.isSuccess }
    if (readable) MessageContent(text, onMentionClick = onMentionClick, onGroupClick = onGroupClick, onUrlClick = onUrlClick, onIxtanexLink = onIxtanexLink, onLongPress = onLongPress)
    else Text(text, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp))
}

/**
 * Shows nothing when the message has no photo. Tapping the image goes through OpenImageClick with
 * the handler, the URL and the context.
 */
@Composable
internal fun MessageImage(message: Message, onImageClick: ((String) -> Unit)? = null, uploadProgress: Float? = null) {
    val ctx = LocalContext.current
    val url = mediaUrl(message.photo ?: return)
    Box {
        AsyncImage(
            model = url, contentDescription = "عکس", contentScale = ContentScale.Crop,
            modifier = Modifier.size(220.dp, 180.dp).clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = OpenImageClick(onImageClick, url, ctx)),
        )
        // During an upload a centred progress ring replaces the download button. The ring reads
        // its value through UploadProgress.
        if (uploadProgress != null) CircularProgressIndicator(progress = UploadProgress(uploadProgress), modifier = Modifier.align(Alignment.Center))
        else IconButton(onClick = DownloadClick(ctx, url), modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Default.Download, contentDescription = "دانلود", tint = Color.White)
        }
    }
}

/**
 * A sticker is drawn as a plain image, with no tap handler and no upload progress.
 */
@Composable
internal fun MessageSticker(message: Message) = MessageImage(message)

/**
 * Shows nothing without a document. Tapping the black tile passes the full URL to onVideoClick.
 * The corner button starts a download through VideoDownloadClick.
 */
@Composable
internal fun MessageVideo(message: Message, context: Context, onVideoClick: (String) -> Unit = {}, isMe: Boolean = false) {
    val doc = message.document ?: return
    val url = documentUrl(doc)
    Box(
        Modifier.size(220.dp, 140.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black)
            .clickable(onClick = VideoClick(onVideoClick, url)),
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = "پخش ویدیو", tint = Color.White, modifier = Modifier.align(Alignment.Center).size(48.dp))
        IconButton(onClick = VideoDownloadClick(context, url, message, doc), modifier = Modifier.align(Alignment.TopEnd)) { DownloadIcon(isMe)() }
    }
}

/**
 * Shows nothing without a document. The document, display name, duration, waveform, view count and
 * ownership are all passed to the audio card.
 */
@Composable
internal fun MessageAudioPlayer(message: Message, context: Context, isMe: Boolean = false) {
    AudioPlayerCard(message.document ?: return, message.documentName, message.voiceDuration, isMe, message.voiceWaveform, message.viewsCount)
}

@Composable
internal fun MessageFile(message: Message, context: Context, isMe: Boolean = false, uploadProgress: Float? = null) =
    DocumentCard(message, context, isMe, uploadProgress)

/** A document: tap downloads it with progress and opens it; the save icon saves it to downloads. */
@Composable
internal fun DocumentCard(message: Message, ctx: Context, isMe: Boolean, uploadProgress: Float?) {
    val scope = rememberCoroutineScope()
    val doc = message.document ?: return
    // A non-blank documentName wins. Otherwise the last path segment is used, so
    // "files/x/report.pdf" gives "report.pdf".
    val name = message.documentName?.takeIf { it.isNotBlank() } ?: doc.substringAfterLast('/')
    val url = documentUrl(doc)
    // These states are remembered without a key, so the downloaded file and progress stay with
    // this card across recompositions.
    val isDownloading = remember { mutableStateOf(false) }
    val downloadedFile = remember { mutableStateOf<File?>(null) }
    val progress = remember { mutableStateOf(0f) }
    val tint = if (isMe) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.primary
    Row(
        Modifier.width(240.dp).clickable(enabled = uploadProgress == null && !isDownloading.value) {
            // Once a file has been downloaded, a tap opens it directly instead of fetching it
            // again.
            downloadedFile.value?.let { openDocumentFile(ctx, it); return@clickable }
            // The flag is set before the coroutine starts, so the click is disabled at once and
            // the spinner appears.
            isDownloading.value = true
            scope.launch {
                try {
                    val f = withContext(Dispatchers.IO) {
                        // The file goes into the cache's documents folder, which is created if
                        // missing. File(name).name drops any directory part, so "a/b.pdf" is saved
                        // as "b.pdf" inside that folder.
                        val out = File(File(ctx.cacheDir, "documents").apply { mkdirs() }, File(name).name)
                        // The call is blocking, which is why it runs inside the IO context. use
                        // closes the response even when the body loop throws.
                        ApiClient.httpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
                            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                            // contentLength is -1 when the server does not send a length. In that
                            // case the progress check below skips every update.
                            val total = resp.body!!.contentLength()
                            val input = resp.body!!.byteStream()
                            out.outputStream().use { o ->
                                val buf = ByteArray(16 * 1024)
                                var done = 0L
                                while (true) {
                                    val n = input.read(buf)
                                    // read returns -1 only at end of stream, which ends the copy
                                    // loop.
                                    if (n < 0) break
                                    o.write(buf, 0, n); done += n
                                    // Progress is the byte fraction so far, so 8192 of 32768 bytes
                                    // gives 0.25.
                                    if (total > 0) updateDocumentProgress(progress, done.toFloat() / total)
                                }
                            }
                        }
                        out
                    }
                    // The finish helper receives the three states, so it can clear the spinner and
                    // store the file for the next tap.
                    finishDocumentDownload(ctx, f, false, isAudioDocument(name), isDownloading, downloadedFile, progress)
                } catch (e: Exception) {
                    // Any failure, including a bad HTTP status, hands isDownloading to the error
                    // helper so the spinner can be cleared.
                    showDocumentDownloadError(ctx, e, isDownloading)
                }
            }
        }.padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            when {
                // Upload progress takes precedence over a download. The document icon appears only
                // when neither is running.
                uploadProgress != null -> CircularProgressIndicator(progress = DocumentUploadProgress(uploadProgress))
                isDownloading.value -> CircularProgressIndicator(progress = DocumentSpinnerProgress(progress))
                else -> Icon(Icons.Default.Description, contentDescription = null, tint = tint)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // The fraction is multiplied by 100 and truncated, so 0.257 shows "25%".
            if (isDownloading.value) Text("${(DocumentPercentProgress(progress)() * 100).toInt()}%", style = MaterialTheme.typography.labelSmall)
        }
        // Saving to downloads is a separate button and does not depend on the tap download.
        IconButton(onClick = DocumentSaveAction(ctx, url, name)) { DocumentSaveIcon(tint) }
    }
}

@Composable
internal fun PollCard(poll: PollPayload, onVote: (Int) -> Unit, onClose: () -> Unit) {
    Column(Modifier.width(260.dp).padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(poll.question, style = MaterialTheme.typography.titleSmall)
        // Voting is allowed only on an open poll where the user has not voted yet or is allowed to
        // change the vote.
        val canVote = !poll.isClosed && (poll.myVote == null || poll.canChange)
        poll.options.forEachIndexed { i, o ->
            val pct = if (poll.total > 0) o.votes * 100 / poll.total else 0
            Column(Modifier.fillMaxWidth().clickable(enabled = canVote, onClick = PollVoteCallback(onVote, i))) {
                Row {
                    Text((if (poll.myVote == i) "✓ " else "") + o.text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // Percentages stay hidden until the user has voted or the poll is closed.
                    if (poll.myVote != null || poll.isClosed) Text("$pct%", style = MaterialTheme.typography.labelSmall)
                }
                // In a quiz, the correct option's bar turns green once the user has voted. Every
                // other bar uses the primary colour.
                LinearProgressIndicator(
                    progress = PollOptionProgress(pct), modifier = Modifier.fillMaxWidth(),
                    color = if (poll.isQuiz && poll.correctOption == i && poll.myVote != null) Color(0xFF2F9E44) else MaterialTheme.colorScheme.primary,
                )
            }
        }
        // The footer shows the vote count and label chips. The chip clicks do nothing.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${poll.total} رأی", style = MaterialTheme.typography.labelSmall)
            if (poll.isAnonymous) AssistChip(onClick = ::pollAnonymousChipClick, label = { Text("ناشناس") })
            if (poll.isQuiz) AssistChip(onClick = ::pollQuizChipClick, label = { Text("آزمون") })
            if (poll.isClosed) AssistChip(onClick = ::pollClosedChipClick, label = { Text("بسته شده") })
        }
        // A quiz explanation appears only after the poll is closed or the user has voted, and only
        // if it is not blank.
        if (poll.isQuiz && (poll.isClosed || poll.myVote != null)) poll.explanation?.takeIf { it.isNotBlank() }?.let { Text("💡 $it", style = MaterialTheme.typography.bodySmall) }
        // Only the creator of a poll that is still open gets the close button.
        if (poll.isCreator && !poll.isClosed) TextButton(onClick = onClose) { Text("بستن نظرسنجی") }
    }
}

@Composable
internal fun MenuActionItem(icon: @Composable () -> Unit, label: String, onClick: () -> Unit, color: Color = Color.Unspecified) {
    // The label colour defaults to Unspecified, so the menu's normal text colour applies unless a
    // caller passes one.
    DropdownMenuItem(text = { Text(label, color = color) }, onClick = onClick, leadingIcon = icon)
}

/**
 * The menu icons are 20dp and have no content description, so screen readers read only the item
 * label. Only the delete icon is tinted with the error colour.
 */
@Composable internal fun replyIcon() = Icon(painterResource(R.drawable.ic_reply), null, Modifier.size(20.dp))
@Composable internal fun forwardIcon() = Icon(Icons.AutoMirrored.Filled.Forward, null, Modifier.size(20.dp))
@Composable internal fun copyIcon() = Icon(Icons.Default.ContentCopy, null, Modifier.size(20.dp))
@Composable internal fun reportIcon() = Icon(painterResource(R.drawable.ic_flag), null, Modifier.size(20.dp))
@Composable internal fun pinIcon() = Icon(painterResource(R.drawable.ic_pin), null, Modifier.size(20.dp))
@Composable internal fun editIcon() = Icon(painterResource(R.drawable.ic_edit), null, Modifier.size(20.dp))
@Composable internal fun deleteIcon() = Icon(painterResource(R.drawable.ic_delete), null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
