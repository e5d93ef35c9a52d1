/*
 * Lets the user send content shared into the app to one of their chats. ShareScreen keeps its
 * state in remembered MutableState holders and passes those same holders to loadChats, which fills
 * the chat list, and to sendNow, which does the sending. Picking a chat sets a target, and a
 * non-null target opens a confirm dialog whose send button leads to sendNow. sendNow first checks
 * whether the chat is E2EE-ready, then sends the text and each attachment. Each attachment is
 * copied into the cache by copyToCache before upload, and the copy is deleted afterwards.
 */
package ir.ixtanex.android.ui.screens.share

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.screens.chat.refusedAsFailure
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Compact in-app target picker: shows what's being shared, lists the user's chats, and sends to
 * the picked one, using E2EE senders when the chat is E2EE-ready.
 */
@Composable
fun ShareScreen(
    pending: PendingShare,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // The repository is created once for this composition and reused on recomposition, so the load
    // and every send use the same instance.
    val repo = remember { IxtanexRepository(context) }
    val scope = rememberCoroutineScope()

    // Null means loading; loadChats resets it to null before each fetch, so a retry shows the
    // spinner again.
    val chats = remember { mutableStateOf<List<ChatPreview>?>(null) }
    val loadError = remember { mutableStateOf(false) }
    // A non-null value opens the confirm dialog further down.
    val picked = remember { mutableStateOf<ChatPreview?>(null) }
    // Set by sendNow while a send runs; the dialog's send button is disabled while it is true, and
    // the progress toast is shown only while it is true.
    val sending = remember { mutableStateOf(false) }
    val progressText = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the first load runs once when the screen enters composition; later loads
    // come only from the retry button.
    LaunchedEffect(Unit) { loadChats(scope, repo, loadError, chats) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = CancelIfNotSending(onCancel, sending), content = ShareButtonLabels.cancelLabel)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "اشتراک‌گذاری با چاپار",
                    style = MaterialTheme.typography.titleMedium,
                )
            }

            // Preview of what's being shared.
            Card(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
            ) { ShareCardContent(pending, context)(this) }

            when {
                // Branch order matters: a failed load leaves chats null as well as setting
                // loadError, so the error check has to come before the null (loading) check.
                loadError.value -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("خطا در بارگذاری گفتگوها", color = MaterialTheme.colorScheme.error)
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedButton(onClick = ReloadChats(scope, repo, loadError, chats), content = ShareButtonLabels.retryLabel)
                    }
                }
                chats.value == null -> {
                    Row(modifier = Modifier.fillMaxWidth().padding(24.dp),
                        horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp))
                    }
                }
                // The !! cannot throw here because the branch before it already handled null.
                chats.value!!.isEmpty() -> {
                    Text("گفتگویی یافت نشد", modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        content = ChatListContent(chats, sending, picked),
                    )
                }
            }
        }
    }

    // Confirm send dialog when a chat is picked.
    val target = picked.value
    if (target != null) {
        AlertDialog(
            onDismissRequest = ShareClearTarget(sending, picked),
            title = { Text("ارسال به «${target.name}»؟") },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    // A blank or whitespace-only text is left out of the dialog, which matches
                    // sendNow skipping a blank body.
                    pending.text?.takeIf { it.isNotBlank() }?.let {
                        Text(it, maxLines = 4, overflow = TextOverflow.Ellipsis)
                    }
                    if (pending.uris.isNotEmpty()) {
                        Text(
                            "و ${pending.uris.size} فایل پیوست",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !sending.value,
                    onClick = SendChatAction(target, scope, repo, pending, context, onDone, sending, progressText),
                ) { ShareSendLabel(sending) }
            },
            dismissButton = {
                TextButton(onClick = ShareClearTarget(sending, picked), content = ShareButtonLabels.dismissLabel)
            },
        )
    }

    // Send progress shown as a toast while attachments are being sent, once for each new status.
    val sendStatus = progressText.value.orEmpty()
    // Keyed on the status string, so a toast appears only when the text changes; an identical
    // status twice in a row does not show again.
    LaunchedEffect(sendStatus) {
        if (sending.value && sendStatus.isNotBlank()) {
            Toast.makeText(context, sendStatus, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Loads the chat list into [chats]; a failure sets [loadFailed], which shows the retry. */
internal fun loadChats(
    scope: CoroutineScope,
    repo: IxtanexRepository,
    loadFailed: MutableState<Boolean>,
    chats: MutableState<List<ChatPreview>?>,
) {
    // The coroutine runs on Main, so writing the state holders is fine; the network work is left
    // to whatever dispatcher getChats uses inside.
    scope.launch(Dispatchers.Main) {
        loadFailed.value = false
        chats.value = null
        // getChats returning null is the failure signal, which stores null and raises loadFailed;
        // any non-null list, even an empty one, counts as success.
        repo.getChats().also { chats.value = it; if (it == null) loadFailed.value = true }
    }
}

/**
 * Sends the pending share to [target], using the E2EE senders when the chat is E2EE-ready, and
 * closes the screen through [onDone] once anything was sent.
 */
internal fun sendNow(
    scope: CoroutineScope,
    repo: IxtanexRepository,
    pending: PendingShare,
    context: Context,
    onDone: () -> Unit,
    sending: MutableState<Boolean>,
    progressText: MutableState<String?>,
    target: ChatPreview,
) {
    // The coroutine runs in the screen's scope, so leaving the screen cancels a send that is still
    // running.
    scope.launch {
        sending.value = true
        try {
            val chatId = target.id
            // E2EE-aware: if this chat is E2EE-ready, use E2EE senders,
            // otherwise plain.
            // A failed state lookup sends nothing (the chat may be encrypted, so the plain
            // senders are not used); the catch below reports it.
            val state = repo.e2eeChatState(chatId).getOrThrow()
            val e2eeReady = state.ready

            // sent counts successful items, text and files together; firstError stays empty until
            // the first failure, and the final toast is chosen from these two values.
            var sent = 0
            var firstError: String = ""

            // 1) Send text (if any)
            val body = pending.text?.trim() ?: ""
            if (body.isNotBlank()) {
                // Both paths yield a Result; refusedAsFailure wraps the plain send so the
                // isFailure and isSuccess checks below work the same way for both.
                val result = if (e2eeReady) repo.e2eeSendText(chatId, body) else refusedAsFailure(repo.sendMessage(chatId, body))
                if (result.isFailure) firstError = result.exceptionOrNull()?.message.orEmpty()
                if (result.isSuccess) sent++
            }

            // 2) Send each attached file; stops at the first error
            for (uri in pending.uris) {
                // One error stops all later files, so a failed text send means no attachments are
                // sent at all.
                if (firstError.isNotBlank()) break
                progressText.value = "در حال ارسال پیوست ${sent+1} از ${pending.uris.size}…"
                // An unreadable URI records an error and continues; the next pass then stops at
                // the break above.
                val tmp = copyToCache(context, uri, pending.mime) ?: run {
                    firstError = "خواندن محتوای اشتراکی ممکن نشد"
                    continue
                }
                try {
                    // A MIME prefix wins over the file extension. The same pending.mime applies to
                    // every URI. Example: mime null and a copy named share_clip.MOV becomes
                    // "video" through the case-insensitive pattern.
                    val mediaType = when {
                        pending.mime?.startsWith("image/") == true -> "photo"
                        pending.mime?.startsWith("video/") == true -> "video"
                        pending.mime?.startsWith("audio/") == true -> "voice"
                        tmp.name.matches(Regex(".*\\.(mp4|webm|mkv|mov|avi|3gp|m4v)$", RegexOption.IGNORE_CASE)) -> "video"
                        tmp.name.matches(Regex(".*\\.(jpg|jpeg|png|gif|webp|heic)$", RegexOption.IGNORE_CASE)) -> "photo"
                        else -> "document"
                    }
                    // On the E2EE path every kind goes through e2eeSendMedia. On the plain path
                    // only photos take a separate upload; video, voice and document all go through
                    // uploadDoc.
                    val fileSent = if (e2eeReady) {
                        val result = repo.e2eeSendMedia(gid = chatId, file = tmp, kind = mediaType, caption = "")
                        if (result.isFailure) firstError = result.exceptionOrNull()?.message.orEmpty()
                        result.isSuccess
                    } else if (mediaType == "photo") {
                        val url = repo.uploadPhoto(tmp)
                        if (url == null) {
                            firstError = "آپلود عکس ناموفق بود"
                            false
                        } else {
                            // A failed or refused send records its error, so the loop stops.
                            val result = refusedAsFailure(repo.sendMessage(
                                gid = chatId, text = "", photo = url,
                            ))
                            if (result.isFailure) firstError = result.exceptionOrNull()?.message.orEmpty()
                            result.isSuccess
                        }
                    } else {
                        // The pair holds the uploaded document reference first and a name second;
                        // a blank name falls back to the cache copy's name.
                        val res = repo.uploadDoc(tmp)
                        if (res == null) {
                            firstError = "آپلود فایل ناموفق بود"
                            false
                        } else {
                            val result = refusedAsFailure(repo.sendMessage(
                                gid = chatId, text = "",
                                doc = res.first, docName = res.second.ifBlank { tmp.name },
                            ))
                            if (result.isFailure) firstError = result.exceptionOrNull()?.message.orEmpty()
                            result.isSuccess
                        }
                    }
                    if (fileSent) sent++
                } finally {
                    // best-effort cleanup of cache copy
                    try { tmp.delete() } catch (_: Exception) { }
                }
            }
            // sending is cleared before the toasts so the dialog's button is enabled again if the
            // screen stays open.
            sending.value = false
            // Example: text sent and the second file failed gives sent=2 with an error, so the
            // partial toast appears and the screen closes. With sent=0 the screen stays open so
            // the user can try again.
            if (sent > 0 && firstError.isBlank()) {
                Toast.makeText(context, "به «${target.name}» ارسال شد", Toast.LENGTH_SHORT).show()
                onDone()
            } else if (sent > 0) {
                Toast.makeText(context, "ارسال شد، اما با خطا: $firstError", Toast.LENGTH_LONG).show()
                onDone()
            } else {
                Toast.makeText(context, "ارسال ناموفق بود" + if (firstError.isNotBlank()) ": $firstError" else "", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Reached on a failed E2EE state lookup or any exception the senders throw; whatever
            // was sent before the exception is not reported.
            sending.value = false
            Toast.makeText(context, "خطا: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

/** Copy shared content into the cache dir; returns the copy, or null when it can't be read. */
private fun copyToCache(context: Context, uri: Uri, mime: String?): File? {
    // Pick a name from DISPLAY_NAME when available, else a timestamped one.
    var fileName = ""
    try {
        // The display name is looked up on a best-effort basis; any query exception is swallowed,
        // leaving the name empty.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the provider has no DISPLAY_NAME column, and
            // moveToFirst is false for an empty cursor; both keep the fallback name.
            if (nameIdx >= 0 && cursor.moveToFirst()) {
                fileName = cursor.getString(nameIdx) ?: ""
            }
        }
    } catch (_: Exception) { }
    if (fileName.isBlank()) {
        fileName = "share-" + System.currentTimeMillis()
    }
    // Strip path separators just in case.
    fileName = fileName.replace(Regex("[/\\\\]"), "_")
    // The extension is the MIME subtype only when it is 1 to 5 characters: "image/jpeg" gives
    // ".jpeg" and "application/pdf" gives ".pdf", but "application/octet-stream" gives nothing. It
    // is added even when the name already has an extension, so "a.jpg" becomes "share_a.jpg.jpeg".
    val ext = if (mime != null) {
        val sub = mime.substringAfter('/')
        if (sub.isNotBlank() && sub.length <= 5) ".$sub" else ""
    } else ""
    // Two shares with the same display name and MIME type map to the same path, so a later copy
    // overwrites an earlier one.
    val outFile = File(context.cacheDir, "share_" + fileName + ext)
    return try {
        // A null stream makes the whole function return null; a read or write exception also gives
        // null through the catch.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(outFile).use { output -> input.copyTo(output) }
        } ?: return null
        outFile
    } catch (_: Exception) { null }
}
