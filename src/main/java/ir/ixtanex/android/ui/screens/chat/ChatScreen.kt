/*
 * The chat screen: loads the chat's info and messages, polls for new, edited and deleted messages,
 * reactions and reads, and joins the message list, the input bar and the dialogs the fragments in
 * this folder fill.
 */
package ir.ixtanex.android.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.chrisbanes.haze.HazeState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PinnedMessage
import ir.ixtanex.android.data.model.PollResponse
import ir.ixtanex.android.data.model.ReplyKeyboard
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.service.NotificationHelper
import ir.ixtanex.android.ui.components.ImageViewerDialog
import ir.ixtanex.android.ui.components.LocationPickerDialog
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.components.VideoViewerDialog
import ir.ixtanex.android.ui.navigation.Route
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** How often the open chat asks the server for changes. */
private const val CHAT_POLL_MS = 2000L

/**
 * Remembers a MutableState that is created from v only on the first composition; later calls at
 * the same spot return the same state and ignore v. Because remember works by call position, each
 * st call must run in the same order on every composition, so st is not used inside branches that
 * come and go.
 */
@Composable
private fun <T> st(v: T): MutableState<T> = remember { mutableStateOf(v) }

/** The route's screen: reads the chat id and maps the screen's callbacks to destinations. */
@Composable
fun ChatScreen(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing argument bundle or a missing groupId both fall back to 0L, and the inner screen
    // then uses 0L as the chat id in every repository call.
    val gid = entry.arguments?.getLong("groupId") ?: 0L
    // Each callback closes over gid, so every navigation action builds its route from the same id
    // that was read from the back stack entry.
    ChatScreen(
        groupId = gid,
        onBack = { nav.popBackStack() },
        onInfo = { nav.navigate(Route.GroupInfo.go(gid)) },
        onCall = { type -> nav.navigate(Route.Call.go(gid, type)) },
        onOpenChat = OpenChatCallback { nav.navigate(Route.Chat.go(it)) },
        onGroupPreview = { u, id -> nav.navigate(Route.GroupPreview.go(u, id)) },
    )
}

/** Applies one poll answer to the shown messages and moves the poll cursors on. */
internal fun applyPoll(
    r: PollResponse, messages: MutableState<List<Message>>, cursors: MutableState<PollCursors>, myId: Long,
    currentKeyboard: MutableState<ReplyKeyboard?>, keyboardVisible: MutableState<Boolean>,
) {
    // Starts from the messages shown now. When the answer has no new messages, the existing order
    // is kept and nothing is re-sorted.
    var list = messages.value
    if (r.newMessages.isNotEmpty()) list = sortedForChat(list + r.newMessages)
    // associateBy keeps the last entry for a repeated id, so a later edit or reaction update in
    // the same answer overrides an earlier one.
    val edited = r.editedMessages.associateBy { it.id }
    val reactions = r.reactionUpdates.associateBy { it.message_id }
    // Only other users' read reports count, and only the highest last_read_id among them matters.
    // With no such report readTo is 0, so the range 1..0 at the read check is empty and no message
    // is marked read.
    val readTo = r.readUpdates.filter { it.user_id != myId }.maxOfOrNull { it.last_read_id } ?: 0L
    // Deleted ids are removed first, so an edit or reaction for a message deleted in the same
    // answer is dropped. An edited copy replaces the whole message, and a reaction update then
    // overwrites only the reactions of that (possibly edited) copy.
    list = list.filter { it.id !in r.deletedIds }.map { m ->
        var x = edited[m.id] ?: m
        reactions[m.id]?.let { x = x.copy(reactions = it.reactions) }
        // Only the user's own messages with an id from 1 to readTo are marked read. For example,
        // with readTo = 42 an own message 40 becomes read while 43 stays unread; ids of 0 or below
        // never match.
        if (x.userId == myId && x.id in 1..readTo) x = x.copy(read = true)
        x
    }
    // The state is written once with the finished list, so readers never see a half-applied
    // answer.
    messages.value = list
    // The last new message that carries a reply keyboard wins and also makes the keyboard visible.
    // If no new message carries one, the current keyboard and its visibility are left as they are.
    r.newMessages.lastOrNull { it.replyKeyboard != null }?.let { currentKeyboard.value = it.replyKeyboard; keyboardVisible.value = true }
    // Every cursor only moves forward. For example, with lastId 100 and new ids 101 and 105,
    // lastId becomes 105; with no new messages it stays 100.
    val c = cursors.value
    cursors.value = c.copy(
        lastId = maxOf(c.lastId, r.newMessages.maxOfOrNull { it.id } ?: 0L),
        lastDeleted = maxOf(c.lastDeleted, r.deletedIds.maxOrNull() ?: 0L),
        editedAfter = (r.editedMessages.mapNotNull { it.editedAt } + c.editedAfter).max(),
        reactionAfter = (r.reactionUpdates.map { it.changed_at } + c.reactionAfter).max(),
        readMin = list.firstOrNull { it.userId == myId && it.id > 0 && !it.read }?.id ?: c.lastId,
    )
}

/**
 * Holds the five values passed to repo.poll on each round. lastId and lastDeleted are ids, and
 * editedAfter and reactionAfter are timestamp strings that start empty. All five start at their
 * zero or empty defaults, which the poll loop reads as "first answer not yet applied".
 */
internal data class PollCursors(
    val lastId: Long = 0, val lastDeleted: Long = 0, val editedAfter: String = "", val reactionAfter: String = "", val readMin: Long = 0,
)

/**
 * Keeps all chat, composer, dialog and attachment state in remembered MutableStates owned by this
 * composition. It passes those state objects down to helper composables and action factories,
 * which read and write them directly, so a change made in any helper shows up here on the next
 * recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    groupId: Long,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onCall: (String) -> Unit,
    onOpenChat: (Long) -> Unit = NoOpOpenChat,
    onGroupPreview: (String, Long) -> Unit = NoOpGroupPreview,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * One repository per composition, built from the context. Every load, poll and action on this
     * screen goes through it.
     */
    val repo = remember { IxtanexRepository(ctx) }
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()
    /**
     * The recorder is handed to VoiceRecorderDisposer in the Unit-keyed effect, so it is released
     * when the screen leaves composition.
     */
    val voice = rememberVoiceRecorder()
    // The input bar's haze effect; the list is not made its source: haze 1.7 blurs through
    // RenderScript on a software canvas, which the host (Robolectric) lacks.
    val chatHazeState = remember { HazeState() }
    // Chat data
    val info = st<ChatInfo?>(null)
    /**
     * Shown in a LazyColumn with reverseLayout, where index 0 sits at the bottom.
     * scrollToIndex(listState, 0) targets that item.
     */
    val messages = st<List<Message>>(emptyList())
    val myId = st(0L)
    /**
     * Kept at least as large as the poll cursor's lastId after each applied answer, and handed to
     * the send handlers separately from the cursors.
     */
    val lastId = st(0L)
    val cursors = st(PollCursors())
    val pinnedMessage = st<PinnedMessage?>(null)
    val highlightedId = st<Long?>(null)
    val pendingIds = st<Set<Long>>(emptySet())
    /**
     * A request flag that the effect keyed on its value consumes: setting it true starts a scroll,
     * and the effect clears it afterwards.
     */
    val pendingScroll = st(false)
    /**
     * Upload progress as a fraction, keyed by message id, passed to both the attachment sender and
     * the message list.
     */
    val uploadProgressMap = st<Map<Long, Float>>(emptyMap())
    // Composer
    val input = st("")
    val sending = st(false)
    val isTyping = st(false)
    val replyTo = st<Message?>(null)
    val editingMessage = st<Message?>(null)
    val errorReport = st<ErrorReportState?>(null)
    // Permissions
    val blockedByMe = st(false)
    val blockedMe = st(false)
    val blockable = st(false)
    val blockBusy = st(false)
    val isMuted = st(false)
    val mutedUntil = st<String?>(null)
    // E2EE
    val e2eeState = st<IxtanexRepository.E2eeChatState?>(null)
    val e2eeError = st<String?>(null)
    val e2eePayloads = st<Map<Long, IxtanexRepository.E2eePayload>>(emptyMap())
    val e2eeFailures = st<Map<Long, String>>(emptyMap())
    // Bot
    val currentKeyboard = st<ReplyKeyboard?>(null)
    val keyboardVisible = st(false)
    val cmdMenuExpanded = st(false)
    // Top menu and dialogs
    val topMenu = st(false)
    val showBlockConfirm = st(false)
    val showDeleteConfirm = st(false)
    val deleteBusy = st(false)
    val deleteTarget = st<Message?>(null)
    val forwardTarget = st<Message?>(null)
    val reportTargetId = st<Long?>(null)
    val imageViewerUrl = st<String?>(null)
    val videoViewerUrl = st<String?>(null)
    val showSched = st(false)
    val whenText = st("")
    // Attachments
    val showAttachSheet = st(false)
    val showLocationPicker = st(false)
    val showPollCreator = st(false)
    val showChecklistCreator = st(false)
    val showAlbumConfirm = st(false)
    val attachBusy = st(false)
    val pendingAttachment = st<PendingAttachment?>(null)
    val albumUris = st<List<Uri>>(emptyList())
    /**
     * GetContent yields null when the user cancels, and then nothing changes. A picked file is
     * resolved into pendingAttachment, which opens the preview dialog further down.
     */
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { pendingAttachment.value = ctx.resolveAttachment(it) }
    }
    /**
     * An empty list (cancelled picker) is ignored. Otherwise the uris are stored and the album
     * confirmation dialog opens.
     */
    val pickAlbum = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) { albumUris.value = uris; showAlbumConfirm.value = true }
    }
    /**
     * Stays 0 until chat info loads or when the info has no other user. This is the id that the
     * top menu and the block action receive.
     */
    val otherId = info.value?.otherId ?: 0L
    /**
     * True only once info has loaded with at least one bot command.
     */
    val showCmdButton = info.value?.botCommands?.isNotEmpty() == true

    /**
     * Keyed on groupId, so it runs again when the chat id changes. The ChatOpenDisposable it
     * returns is disposed when the screen leaves or before the effect reruns for a new id.
     */
    DisposableEffect(groupId) {
        NotificationHelper.setOpenChat(ctx, groupId)
        ChatOpenDisposable(ctx, groupId)
    }
    /**
     * Keyed on Unit, so the recorder is disposed only when the whole screen leaves composition.
     */
    DisposableEffect(Unit) { VoiceRecorderDisposer(voice) }
    /**
     * Loads in a fixed order: user id, chat info, pin detail, end-to-end state, then the outbox
     * flush, and only then polling starts. The loop never ends by itself; it stops when this
     * effect is cancelled (screen left or groupId changed), and delay is where that cancellation
     * takes effect.
     */
    LaunchedEffect(groupId) {
        myId.value = repo.currentUserId()
        repo.getChatInfo(groupId)?.let { ci ->
            info.value = if (ci.isBot && ci.botCommands.isEmpty()) ci.copy(botCommands = repo.getBotCommands(groupId)) else ci
            // Falls back to the id reported in chat info only when the repository returned 0.
            if (myId.value == 0L) myId.value = ci.myId
            blockedByMe.value = ci.blockedByMe; blockedMe.value = ci.blockedMe; blockable.value = ci.blockable
            isMuted.value = ci.isMuted; mutedUntil.value = ci.mutedUntil
            ci.replyKeyboard?.let { currentKeyboard.value = it; keyboardVisible.value = true }
        }
        repo.getChatDetail(groupId)?.let { pinnedMessage.value = it.pinnedMessage }
        // A failed lookup (getOrNull gives null) leaves both states untouched. An error notice
        // appears only when encryption is enabled but not ready, and a blank reason becomes null
        // so that no empty notice is shown.
        repo.e2eeChatState(groupId).getOrNull()?.let { s ->
            e2eeState.value = s
            if (s.enabled && !s.ready) e2eeError.value = s.reason.ifBlank { null }
        }
        // Runs before the first poll, so queued messages are flushed before the list is first
        // filled.
        flushChatOutbox(repo)
        while (true) {
            // The cursors are read once per round; the same snapshot c drives both the request and
            // the first-answer check below.
            val c = cursors.value
            repo.poll(groupId, c.lastId, c.lastDeleted, c.editedAfter, c.reactionAfter, c.readMin)?.let { obj ->
                // A poll answer that carries the pin (or its JSON null) sets the pinned bar; one without it leaves it.
                obj.get("pinned_message")?.let { p ->
                    pinnedMessage.value = if (p.isJsonNull) null else runCatching { jsonParser.decodeFromString(PinnedMessage.serializer(), p.toString()) }.getOrNull()
                }
                // The answer is re-serialized and decoded as a whole. When decoding fails, the
                // answer is skipped, the cursors stay put, and the next round asks again from the
                // same point.
                runCatching { jsonParser.decodeFromString(PollResponse.serializer(), obj.toString()) }.getOrNull()?.let { r ->
                    val first = c.lastId == 0L
                    applyPoll(r, messages, cursors, myId.value, currentKeyboard, keyboardVisible)
                    lastId.value = maxOf(lastId.value, cursors.value.lastId)
                    // Scrolls once after the first answer, even an empty one, and after any answer
                    // that brings new messages. Edits, deletions, reactions and reads alone never
                    // scroll.
                    if (first || r.newMessages.isNotEmpty()) pendingScroll.value = true
                }
            }
            // The 2-second wait also follows a failed poll (null answer), so failures are retried
            // at the same pace.
            delay(CHAT_POLL_MS)
        }
    }
    /**
     * Runs whenever the flag changes. When the flag is false it does nothing, which also covers
     * the run caused by the reset itself.
     */
    LaunchedEffect(pendingScroll.value) {
        // Reset only after the scroll: resetting first would restart this effect and cancel it.
        if (pendingScroll.value) { scrollToIndex(listState, 0); pendingScroll.value = false }
    }

    /**
     * The Box stacks the top-menu overlay and card above the Scaffold, so the menu covers both
     * bars and the list.
     */
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = {
                            Row(Modifier.clickable(onClick = ChatScreenInfoAction(onInfo)), verticalAlignment = Alignment.CenterVertically) {
                                UserAvatar(info.value?.profile, 36, info.value?.isVerified == true)
                                Column(Modifier.padding(start = 8.dp)) {
                                    Text(info.value?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                                    // A private chat shows the fixed online label or its
                                    // lastActive text, and a group shows its member count. While
                                    // info is null the text is empty, so no subtitle is drawn.
                                    val sub = info.value?.let { if (it.isPrivate) (if (it.online) "آنلاین" else it.lastActive ?: "") else "${it.memberCount} عضو" } ?: ""
                                    if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        },
                        navigationIcon = { IconButton(onClick = ChatScreenBackAction(onBack)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "بازگشت") } },
                        actions = {
                            if (info.value?.isPrivate == true && info.value?.isBot != true) {
                                IconButton(onClick = ChatScreenCallAction(onCall)) { Icon(Icons.Default.Call, "تماس صوتی") }
                                IconButton(onClick = ChatScreenVideoCallAction(onCall)) { Icon(Icons.Default.Videocam, "تماس تصویری") }
                            }
                            IconButton(onClick = ChatScreenTopMenuOpenAction(topMenu)) { Icon(Icons.Default.MoreVert, "منو") }
                        },
                    )
                    // Tapping the pin bar scrolls the list to the pinned message in the current
                    // messages.
                    pinnedMessage.value?.let { pin ->
                        Box(Modifier.clickable { scrollToPinnedMessage(scope, messages, pin, listState) }) {
                            PinnedMessageBar(pin, scope, repo, groupId, pinnedMessage)
                        }
                    }
                }
            },
            bottomBar = {
                Column(Modifier.fillMaxWidth()) {
                    // BotCommandMenuCard returns a composable lambda that is invoked with this
                    // AnimatedVisibility scope as its receiver.
                    AnimatedVisibility(cmdMenuExpanded.value) {
                        BotCommandMenuCard(
                            cmdMenuExpanded, info, scope, ctx, repo, groupId, blockedByMe, blockedMe, isMuted, mutedUntil,
                            e2eeState, e2eeError, replyTo, myId, messages, pendingIds, pendingScroll, input, sending,
                            e2eePayloads, lastId, errorReport,
                        )(this)
                    }
                    if (blockedMe.value) BlockedNotice(info)
                    e2eeError.value?.let { ErrorNotice(it) }
                    // The sender label uses fullname, then username, then nothing, followed by a
                    // preview of the replied message's text that also takes the decrypted
                    // payloads.
                    replyTo.value?.let { r ->
                        ComposerStrip("پاسخ به ${r.fullname ?: r.username ?: ""}: " + ChatScreenMessagePreview(messages, e2eePayloads)(r.id), ClearReplyAction(replyTo))
                    }
                    // Cancelling an edit also receives the input state, since the edited text
                    // lives in the same composer field.
                    if (editingMessage.value != null) ComposerStrip("ویرایش پیام", CancelEditAction(editingMessage, input))
                    val keyboard = currentKeyboard.value
                    // Draws one Row per keyboard row. Each button has weight 1f, so the buttons in
                    // a row share its width equally.
                    if (keyboardVisible.value && keyboard != null) {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                            keyboard.keyboard.forEach { row ->
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    row.forEach { btn ->
                                        Button(
                                            onClick = KeyboardButtonAction(
                                                scope, btn, currentKeyboard, ctx, repo, groupId, blockedByMe, info, blockedMe, isMuted,
                                                mutedUntil, e2eeState, e2eeError, replyTo, myId, messages, pendingIds, pendingScroll,
                                                input, sending, e2eePayloads, lastId, errorReport, keyboardVisible,
                                            ),
                                            modifier = Modifier.weight(1f),
                                            content = { KeyboardButtonLabel(btn)(this) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    ChatBarDirection {
                        ChatScreenBarContent(
                            chatHazeState, showCmdButton, voice, input, scope, isTyping, repo, groupId, sending, editingMessage,
                            currentKeyboard, keyboardVisible, cmdMenuExpanded, ctx, blockedByMe, info, blockedMe, isMuted,
                            mutedUntil, e2eeState, e2eeError, replyTo, myId, messages, pendingIds, pendingScroll, e2eePayloads,
                            lastId, errorReport, showSched, showAttachSheet, pendingAttachment,
                        )
                    }
                }
            },
        ) { pad ->
            Box(Modifier.padding(pad).fillMaxSize()) {
                ChatBackground()
                // reverseLayout anchors the list at the bottom, which is where index 0, the scroll
                // target above, is shown.
                LazyColumn(
                    state = listState, reverseLayout = true, modifier = Modifier.fillMaxSize(),
                    content = ChatScreenMessageList(
                        messages, repo, onOpenChat, myId, e2eePayloads, info, e2eeFailures, scope, groupId, ctx,
                        pinnedMessage, highlightedId, pendingIds, uploadProgressMap, editingMessage, input, blockedByMe,
                        blockedMe, isMuted, mutedUntil, replyTo, deleteTarget, forwardTarget, uriHandler, clipboard,
                        onGroupPreview, imageViewerUrl, videoViewerUrl, listState, reportTargetId,
                    ),
                )
            }
        }
        // Top menu over the screen; a tap outside closes it unless a block request is running.
        if (topMenu.value) {
            // A full-screen catcher with no ripple (indication null) drawn before the card, so
            // taps outside the card hit it while the card stays on top.
            Box(Modifier.fillMaxSize().clickable(MutableInteractionSource(), null, onClick = ChatScreenBlockBusyDismissAction(blockBusy, topMenu)))
        }
        // The card slides in from TopMenuEnterOffset and fades in, but only fades out.
        AnimatedVisibility(
            topMenu.value, Modifier.align(Alignment.TopEnd),
            enter = slideInVertically(initialOffsetY = TopMenuEnterOffset) + fadeIn(), exit = fadeOut(),
        ) {
            // The card gets the block and delete flags it opens; the dialogs below show when those
            // flags turn true.
            ChatScreenTopMenuCard(otherId, blockable, blockBusy, blockedByMe, topMenu, showBlockConfirm, showDeleteConfirm)(this)
        }
    }

    // ── Dialogs ──
    if (showBlockConfirm.value) AlertDialog(
        onDismissRequest = ChatScreenDismissBlockConfirm(blockBusy, showBlockConfirm),
        confirmButton = {
            Button(onClick = ChatScreenBlockAction(scope, blockBusy, repo, otherId, ctx, blockedByMe, showBlockConfirm), enabled = !blockBusy.value) {
                ChatScreenBlockButtonContent(blockBusy, blockedByMe)(this)
            }
        },
        dismissButton = { TextButton(onClick = ChatScreenDismissBlockConfirm(blockBusy, showBlockConfirm)) { Text("انصراف") } },
        title = { Text(if (blockedByMe.value) "رفع بلاک این کاربر؟" else "بلاک کردن این کاربر؟") },
    )
    /**
     * Deleting the chat receives onBack and info along with the busy flag, and the button is
     * disabled while the request runs.
     */
    if (showDeleteConfirm.value) AlertDialog(
        onDismissRequest = ChatScreenDismissDeleteConfirm(deleteBusy, showDeleteConfirm),
        confirmButton = {
            Button(onClick = ChatScreenDeleteAction(scope, deleteBusy, repo, groupId, onBack, ctx, info, showDeleteConfirm), enabled = !deleteBusy.value) {
                ChatScreenDeleteButtonContent(deleteBusy)(this)
            }
        },
        dismissButton = { TextButton(onClick = ChatScreenDismissDeleteConfirm(deleteBusy, showDeleteConfirm)) { Text("انصراف") } },
        title = { Text("حذف این گفتگو؟") },
    )
    /**
     * A non-null target opens the dialog, and dismissing it clears the target, which closes it.
     */
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = ClearDeleteTarget(deleteTarget),
            confirmButton = { DeleteMessageButton(target, scope, deleteTarget, messages, highlightedId, repo, ctx) },
            dismissButton = { DeleteCancelButton(deleteTarget)() },
            title = { Text("حذف پیام؟") },
        )
    }
    forwardTarget.value?.let { target ->
        ForwardPickerDialog(
            onConfirm = ForwardMessagesCallback(scope, repo, groupId, target, ctx, forwardTarget),
            onDismiss = ClearForwardTarget(forwardTarget),
            reload = { loadFailed, chats -> ForwardPickerReload(scope, repo, loadFailed, chats, groupId) },
        )
    }
    /**
     * The dialog stays open as long as reportTargetId holds an id. The submit handler receives
     * that id and the state that closes it.
     */
    reportTargetId.value?.let { rid ->
        ReportMessageDialog(onSubmit = ReportSubmitHandler(scope, repo, rid, ctx, messages, reportTargetId), onDismiss = ClearReportTargetAction(reportTargetId))
    }
    /**
     * The time is typed as free text; the placeholder shows the expected format, and the text is
     * handed to the schedule button as typed.
     */
    if (showSched.value) AlertDialog(
        onDismissRequest = HideScheduleAction(showSched),
        confirmButton = { ScheduleButtonContent(scope, repo, groupId, ctx, input, whenText, showSched)() },
        dismissButton = { CloseScheduleButtonContent(showSched)() },
        title = { Text("زمان‌بندی پیام") },
        text = {
            OutlinedTextField(whenText.value, { whenText.value = it }, singleLine = true, placeholder = { Text("YYYY-MM-DD HH:MM") })
        },
    )
    /**
     * Each option's action receives showAttachSheet together with its own launcher or flag.
     */
    if (showAttachSheet.value) AlertDialog(
        onDismissRequest = HideAttachSheetAction(showAttachSheet),
        confirmButton = {},
        dismissButton = { TextButton(onClick = HideAttachSheetAction(showAttachSheet)) { Text("بستن") } },
        title = { Text("پیوست") },
        text = {
            Column {
                TextButton(onClick = PickFileAction(pickFile, showAttachSheet)) { Text("فایل یا عکس") }
                TextButton(onClick = PickAlbumAction(pickAlbum, showAttachSheet)) { Text("آلبوم عکس") }
                TextButton(onClick = ShowLocationPickerAction(showAttachSheet, showLocationPicker)) { Text("موقعیت مکانی") }
                TextButton(onClick = ShowPollCreatorAction(showAttachSheet, showPollCreator)) { Text("نظرسنجی") }
                TextButton(onClick = ShowChecklistCreatorAction(showAttachSheet, showChecklistCreator)) { Text("چک‌لیست") }
            }
        },
    )
    /**
     * Dismissing the preview also receives attachBusy, so it can take account of an upload that is
     * already running.
     */
    pendingAttachment.value?.let { p ->
        AttachmentPreviewDialog(
            p, attachBusy.value,
            onDismiss = ClearPendingAttachment(attachBusy, pendingAttachment),
            onConfirm = AttachmentSendHandler(
                p, pendingAttachment, scope, ctx, repo, groupId, blockedByMe, info, blockedMe, isMuted, mutedUntil,
                e2eeState, e2eeError, attachBusy, replyTo, myId, messages, pendingIds, uploadProgressMap, pendingScroll, lastId,
            ),
        )
    }
    if (showAlbumConfirm.value) AlertDialog(
        onDismissRequest = DismissAlbumConfirmAction(showAlbumConfirm),
        confirmButton = { AlbumConfirmSendButton(showAlbumConfirm, albumUris, scope, ctx, repo, groupId, sending, e2eeState)() },
        dismissButton = { DismissAlbumConfirmButton(showAlbumConfirm)() },
        title = { Text("ارسال آلبوم") },
        text = { AlbumCountText(albumUris)() },
    )
    if (showLocationPicker.value) LocationPickerDialog(
        onDismiss = DismissLocationPicker(showLocationPicker),
        onConfirm = LocationPickedHandler(
            scope, showLocationPicker, repo, groupId, ctx, blockedByMe, info, blockedMe, isMuted, mutedUntil, input,
            replyTo, myId, messages, pendingIds, pendingScroll, sending, e2eeState, lastId,
        ),
    )
    if (showPollCreator.value) PollCreatorDialog(
        onDismiss = HidePollCreatorAction(showPollCreator),
        onSend = PollCreatorCallback(
            scope, showPollCreator, repo, groupId, ctx, blockedByMe, info, blockedMe, isMuted, mutedUntil, sending, myId,
            messages, lastId, pendingScroll,
        ),
    )
    if (showChecklistCreator.value) ChecklistCreatorDialog(
        onDismiss = HideChecklistCreator(showChecklistCreator),
        onSend = ChecklistCreatorCallback(
            scope, showChecklistCreator, repo, groupId, ctx, sending, replyTo, myId, info, e2eePayloads, messages, lastId, pendingScroll,
        ),
    )
    imageViewerUrl.value?.let { ImageViewerDialog(it, onDismiss = ClearImageViewerUrl(imageViewerUrl)) }
    videoViewerUrl.value?.let { VideoViewerDialog(it, onDismiss = ClearVideoViewerUrl(videoViewerUrl)) }
    /**
     * reporting is set before the request starts. Afterwards the state is rebuilt from the
     * captured state, showing the result's third value or the fixed failure text when the result
     * is null.
     */
    errorReport.value?.let { state ->
        ErrorReportDialog(
            state,
            onReport = { code ->
                errorReport.value = state.copy(reporting = true)
                scope.launch {
                    val r = repo.sendSupportReport(code)
                    errorReport.value = state.copy(reporting = false, confirmation = r?.third ?: "ثبت گزارش ممکن نشد")
                }
            },
            onDismiss = { errorReport.value = null },
        )
    }
}

/** A strip above the input bar (reply or edit) with a close button. */
@Composable
private fun ComposerStrip(text: String, onClose: () -> Unit) {
    // Used by both the reply strip and the edit strip; only the text and the close action differ.
    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) with a single line and ellipsis lets long text shrink while the close
            // button keeps its size.
            Text(text, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "بستن") }
        }
    }
}

/** Picks up to 10 chats to forward a message to. */
@Composable
private fun ForwardPickerDialog(
    onConfirm: (List<Long>) -> Unit, onDismiss: () -> Unit,
    reload: (MutableState<Boolean>, MutableState<List<ChatPreview>>) -> () -> Unit,
) {
    // All of the picker's state lives inside the dialog, so it starts empty each time the dialog
    // opens.
    val chats = st<List<ChatPreview>>(emptyList())
    val loadFailed = st(false)
    val selected = st<Set<Long>>(emptySet())
    // reload is called once to build the retry lambda. That same lambda loads on open and is
    // reused by the retry button, filling chats or setting loadFailed.
    val retry = remember { reload(loadFailed, chats) }
    // Loads once when the dialog enters composition.
    LaunchedEffect(Unit) { retry() }
    // Confirm stays disabled until at least one chat is selected, and the selection is passed to
    // ForwardPickerConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = ForwardPickerConfirm(onConfirm, selected), enabled = selected.value.isNotEmpty()) { ForwardPickerCount(selected) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
        title = { Text("فوروارد به…") },
        text = {
            if (loadFailed.value) TextButton(onClick = retry) { Text("بارگیری نشد؛ تلاش دوباره") }
            else LazyColumn(Modifier.heightIn(max = 360.dp), content = ForwardPickerItems(chats.value, selected))
        },
    )
}

/**
 * Each pair is a reason key, which is what onSubmit receives, and its label. The first pair is the
 * default choice.
 */
private val reportReasons = listOf("spam" to "هرزنامه", "abuse" to "توهین و آزار", "violence" to "خشونت", "illegal" to "محتوای غیرقانونی", "other" to "سایر")

@Composable
private fun ReportMessageDialog(onSubmit: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Starts on the first reason's key. The details text is passed to onSubmit as typed, without
    // trimming.
    val reason = st(reportReasons.first().first)
    val details = st("")
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onSubmit(reason.value, details.value) }) { Text("ارسال گزارش") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } },
        title = { Text("گزارش پیام") },
        text = {
            Column {
                // The whole row and its radio button both set the same key, so a tap anywhere on
                // the row selects that reason.
                reportReasons.forEach { (key, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason.value = key }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(reason.value == key, onClick = { reason.value = key })
                        Text(label)
                    }
                }
                OutlinedTextField(details.value, { details.value = it }, label = { Text("توضیحات") }, maxLines = 3)
            }
        },
    )
}

@Composable
private fun PollCreatorDialog(onDismiss: () -> Unit, onSend: (String, List<String>, Boolean, Boolean, Int, String) -> Unit) {
    val question = st("")
    val options = st(listOf("", ""))
    val anonymous = st(false)
    val quiz = st(false)
    val correct = st(0)
    val explanation = st("")
    // Recomputed on every composition from the current options, so both the enabled check and the
    // send call see the trimmed values.
    val clean = options.value.map { it.trim() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSend(question.value.trim(), clean.filter { it.isNotEmpty() }, anonymous.value, quiz.value, correct.value - clean.take(correct.value).count { it.isEmpty() }, explanation.value.trim()) },
                enabled = question.value.isNotBlank() && clean.count { it.isNotEmpty() } >= 2 && (!quiz.value || clean.getOrNull(correct.value)?.isNotEmpty() == true),
            ) { Text("ارسال نظرسنجی") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
        title = { Text("ساخت نظرسنجی") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(question.value, { question.value = it }, label = { Text("پرسش") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                // The radio buttons appear only in quiz mode, but correct keeps its value when
                // quiz is turned off.
                options.value.forEachIndexed { i, o ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (quiz.value) RadioButton(correct.value == i, onClick = { correct.value = i })
                        OutlinedTextField(
                            o, { v -> options.value = options.value.toMutableList().also { it[i] = v } },
                            label = { Text("گزینه ${i + 1}") }, singleLine = true, modifier = Modifier.weight(1f),
                        )
                    }
                }
                // New options can be added until there are 10, and then the button is hidden.
                if (options.value.size < 10) TextButton(onClick = { options.value = options.value + "" }) { Text("+ گزینه") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(anonymous.value, { anonymous.value = it }); Text("ناشناس")
                    Checkbox(quiz.value, { quiz.value = it }); Text("آزمون")
                }
                // The explanation field appears only in quiz mode, but its text is kept when the
                // field is hidden.
                if (quiz.value) OutlinedTextField(explanation.value, { explanation.value = it }, label = { Text("توضیح پاسخ") }, modifier = Modifier.width(260.dp))
            }
        },
    )
}
