/*
 * Builds the chat screen's bottom input bar and the attachment flow around it. The bar has two
 * layouts, chosen by the `VoiceRecorder` passed in. While `voice.recording` is true, the bar shows
 * a stop button, a timer and a live waveform, and a `LaunchedEffect` ticks the recorder. Otherwise
 * it shows a send/mic button, the text field, and optional keyboard, command and attach buttons.
 * For attachments, a caller resolves a content URI into a `PendingAttachment` with
 * `resolveAttachment`, or copies it to a cache file. `AttachmentPreviewDialog` then shows it, and
 * its `busy` flag locks dismissal and both buttons.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Gives back one `VoiceRecorder` per composition slot, kept across recompositions, so the bar's
 * recording state is not lost when the screen redraws.
 */
@Composable
fun rememberVoiceRecorder(): VoiceRecorder {
    val context = LocalContext.current
    // `remember` has no keys, so the context captured on first composition stays with the recorder
    // for its whole life.
    return remember { VoiceRecorder(context) }
}

// ─── Input Bar ───────────────────────────────────────────────────────────

@Composable
fun ChatInputBar(
    hazeState: HazeState,
    input: String, onInputChange: (String) -> Unit, sending: Boolean, isEditing: Boolean,
    // Keyboard toggle.
    showKeyboardToggle: Boolean, keyboardVisible: Boolean, onToggleKeyboard: () -> Unit,
    // Command menu toggle button.
    showCmdButton: Boolean, cmdMenuExpanded: Boolean, onToggleCmdMenu: () -> Unit,
    voice: VoiceRecorder,
    onSendText: () -> Unit, onSaveEdit: () -> Unit, onLongPressSend: () -> Unit,
    onMicClick: () -> Unit, onAttachClick: () -> Unit,
    onVoiceClip: (VoiceClip) -> Unit, onPasteKey: () -> Boolean
) {
    // Timer tick
    LaunchedEffect(voice.recording) {
        // The effect restarts each time `voice.recording` flips. The loop checks the flag again
        // after every 250 ms delay, so it ticks about four times a second and ends soon after
        // recording stops. Leaving composition cancels it at the `delay`.
        while (voice.recording) { delay(250); voice.tick() }
    }

    // One shape is shared by shadow, clip, haze and border, so the blur, the outline and the
    // shadow all follow the same 30 dp pill.
    val shape = RoundedCornerShape(30.dp)
    // The haze blur is only attached on API 31 (S) and above. On older devices the `then` adds an
    // empty `Modifier`, and the bar shows no blurred background.
    val hazeOk = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
    // Modifier order matters here. The outer padding is applied before the shadow so the shadow
    // has room. The shadow comes before the clip so it is not cut off. The border is drawn after
    // clipping, and the last padding insets the content inside the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .shadow(12.dp, shape)
            .clip(shape)
            .then(
                if (hazeOk) Modifier.hazeChild(
                    hazeState,
                    HazeStyle(
                        MaterialTheme.colorScheme.surface, HazeTint(MaterialTheme.colorScheme.surface
                            .copy(alpha = if (hazeOk) 0.55f else 0.94f)),
                        24.dp
                    )
                ) else Modifier
            )
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.25f), shape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Recording replaces the whole normal layout, so the text field and send button are not
        // composed at all while recording.
        if (voice.recording) {
            // Recording: stop button + indicator
            FilledIconButton(
                onClick = { voice.finish()?.let { onVoiceClip(it) } },
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = Color(0xFFE5484D), contentColor = Color.White
                )
            ) { Icon(Icons.Filled.Stop, contentDescription = "پایان ضبط") }
            // The stop button's click only forwards a clip when `finish()` returns non-null; a
            // null result just ends the recording with no callback.
            Spacer(Modifier.width(8.dp))
            // The two paddings add up, giving 16 dp on each side of the timer row.
            Box(Modifier.weight(1f).heightIn(min = 48.dp).padding(horizontal = 4.dp).padding(horizontal = 12.dp, vertical = 6.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    PulsingDot()
                    // Shows elapsed seconds from the recorder, updated by the 250 ms tick loop
                    // above.
                    Text(fmtVoiceDuration(voice.secs), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    // The waveform takes whatever width is left after the dot and the timer.
                    LiveWaveform(voice.amps, modifier = Modifier.weight(1f))
                }
            }
            // Cancel ends recording without calling `onVoiceClip`, so nothing is sent.
            IconButton(onClick = { voice.cancel() }) { Icon(Icons.Filled.Close, contentDescription = "لغو ضبط") }
        } else {
            // Keyboard toggle button.
            if (showKeyboardToggle) {
                // The icon shows the current keyboard state. The caller owns that state and flips
                // it through `onToggleKeyboard`.
                IconButton(onClick = onToggleKeyboard) {
                    Icon(
                        if (keyboardVisible) Icons.Filled.KeyboardHide else Icons.Filled.Keyboard,
                        contentDescription = "کیبورد پاسخ"
                    )
                }
            }
            // Send/mic: with an empty field it acts as a mic; with text it sends the text.
            val canSend = input.isNotBlank() || isEditing
            // Click priority is editing first, then non-blank text, then mic. For example, input "
            // " while not editing is blank, so a tap starts the mic. While `sending` the button is
            // disabled only when it would send or save; with an empty field the mic stays
            // tappable.
            FilledIconButton(
                onClick = { when { isEditing -> onSaveEdit(); input.isNotBlank() -> onSendText(); else -> onMicClick() } },
                modifier = Modifier.pointerInput(input, isEditing) {
                    // The detector is keyed on `input` and `isEditing`, so it restarts and picks
                    // up a fresh `canSend`. A long press fires `onLongPressSend` only for new
                    // text, never while editing. It watches the Initial pass, because the button's
                    // own click takes the press first, and it takes the release after a long
                    // press, so the click doesn't send the text as well.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(PointerEventPass.Initial) }
                        if (up == null) {
                            LongPressSendAction(canSend, isEditing, onLongPressSend)(down.position)
                            waitForUpOrCancellation(PointerEventPass.Initial)?.consume()
                        }
                    }
                },
                enabled = !canSend || !sending,
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White)
            ) {
                // While sending, a small spinner takes the icon's place, whatever the current mode
                // is.
                if (sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Icon(
                    if (isEditing) Icons.Filled.Check else if (input.isNotBlank()) Icons.Filled.Send else Icons.Filled.Mic,
                    contentDescription = when { isEditing -> "ذخیره ویرایش"; input.isNotBlank() -> "ارسال"; else -> "پیام صوتی" }
                )
            }
            Spacer(Modifier.width(8.dp))
            // Text field
            val tfStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, lineHeight = 18.sp)
            // The field's box is held between 36 and 76 dp, which together with `maxLines = 2`
            // keeps the bar from growing as text gets longer.
            Box(Modifier.weight(1f).heightIn(min = 36.dp, max = 76.dp).padding(horizontal = 4.dp, vertical = 2.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is drawn beneath the field only for a truly empty string.
                // Whitespace-only input hides it, even though the button still shows the mic.
                if (input.isEmpty()) Text("پیام بنویسید…", color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1, style = tfStyle)
                // The preview hook catches Ctrl+V and Shift+Insert on key-down before the field
                // sees them. `&&` short-circuits, so `onPasteKey` runs only for those keys. Its
                // Boolean decides whether the event is consumed; when it returns false, the field
                // handles the paste as usual.
                BasicTextField(value = input, onValueChange = onInputChange,
                    modifier = Modifier.fillMaxWidth().align(Alignment.CenterStart)
                        .onPreviewKeyEvent { ev ->
                            val n = ev.nativeKeyEvent
                            (ev.type == KeyEventType.KeyDown && ((ev.isCtrlPressed && n.keyCode == android.view.KeyEvent.KEYCODE_V) || (ev.isShiftPressed && n.keyCode == android.view.KeyEvent.KEYCODE_INSERT))) && onPasteKey()
                        },
                    textStyle = tfStyle, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, autoCorrect = true),
                    singleLine = false, maxLines = 2,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                )
            }
            // Command menu toggle button.
            if (showCmdButton) {
                // Shown only when the caller sets `showCmdButton`; the menu's open state lives
                // with the caller.
                IconButton(
                    onClick = onToggleCmdMenu,
                    modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
                ) { Icon(Icons.Filled.Terminal, contentDescription = "دستورهای سفارشی") }
            }
            // Attach button.
            IconButton(onClick = onAttachClick,
                modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f))
            ) { Icon(Icons.Filled.AttachFile, contentDescription = "پیوست") }
        }
    }
}

/**
 * Red recording dot whose alpha swings from 1 to 0.25 and back. Each leg takes 500 ms, so one full
 * pulse lasts a second.
 */
@Composable
private fun PulsingDot() {
    val transition = rememberInfiniteTransition(label = "rec")
    val alpha by transition.animateFloat(1f, 0.25f, label = "alpha",
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse)
    )
    Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFE5484D).copy(alpha = alpha)))
}
/**
 * Draws the last 32 amplitude values as bars, using each value directly as a height in dp with no
 * clamping. With 50 values, items 18 to 49 are shown. An empty list draws one 6 dp bar so the row
 * never collapses.
 */
@Composable
private fun LiveWaveform(amps: List<Int>, modifier: Modifier = Modifier) {
    val shown = amps.takeLast(32).ifEmpty { listOf(6) }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        shown.forEach { a -> Box(Modifier.width(3.dp).height(a.dp).background(Color(0xFFE5484D), RoundedCornerShape(2.dp))) }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Attachment preview: a modal that shows the file and asks for confirmation
// ═══════════════════════════════════════════════════════════════════════════

/**
 * Read file information (name, type, size, image/document) from a content URI.
 */
fun Context.resolveAttachment(uri: Uri): PendingAttachment {
    // A failed type lookup leaves `mime` null, so image detection then falls back to the file
    // extension alone.
    var name = "file"; var mime: String? = try { contentResolver.getType(uri) } catch (_: Exception) { null }
    var size = 0L
    try {
        // `query` may return null, which skips the block. `use` closes the cursor, and any
        // exception leaves the defaults in place.
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            val si = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
            if (c.moveToFirst()) {
                // A blank or null display name keeps the fallback "file".
                if (ni >= 0) name = c.getString(ni)?.ifBlank { null } ?: name
                // A negative size is raised to 0, and an unreadable one stays 0. `fmtFileSize`
                // turns 0 into an empty string, so the size line is hidden.
                if (si >= 0) try { size = c.getLong(si).coerceAtLeast(0L) } catch (_: Exception) {}
            }
        }
    } catch (_: Exception) {}
    if (name.isBlank()) name = "file_${System.currentTimeMillis()}"
    val lower = name.lowercase()
    // The extension regex allows a trailing query part and works on the lowercased name. For
    // example, "Photo.JPG?x=1" becomes "photo.jpg?x=1", which matches.
    val isImage = (mime?.startsWith("image/") == true) || lower.matches(Regex(".*\\.(png|jpe?g|gif|webp|bmp)(\\?.*)?"))
    return PendingAttachment(uri, name, mime, size, isImage)
}

/**
 * Copy a content URI into the cache directory as a real File; null on failure.
 */
fun Context.copyUriToCacheFile(uri: Uri): File? = try {
    // The name lookup has its own try, so a failed query still lets the copy go ahead under a
    // generated name.
    var name = ""
    try {
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (ni >= 0 && c.moveToFirst()) name = c.getString(ni) ?: ""
        }
    } catch (_: Exception) {}
    // The fallback name holds the current time in milliseconds, so unnamed shares do not share a
    // file name.
    if (name.isBlank()) name = "share-${System.currentTimeMillis()}"
    // Slashes and backslashes become underscores, so the name cannot reach outside `cacheDir`. For
    // example, "a/b.png" turns into "album_a_b.png".
    val safe = name.replace(Regex("[/\\\\]"), "_")
    // Two sources with the same display name map to the same cache file, so the second copy
    // overwrites the first.
    val out = File(cacheDir, "album_$safe")
    // The file is returned only when an input stream opens. A null stream gives null, and any
    // exception is caught by the outer `try`, which also gives null.
    contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(out).use { input.copyTo(it) }; out }
} catch (_: Exception) { null }

/**
 * Uses 1024-based units and returns an empty string for zero or negative sizes.
 */
private fun fmtFileSize(bytes: Long): String {
    if (bytes <= 0) return ""
    // Kilobytes are shown with no decimals. For example, 1536 bytes is 1.5 KB, formatted as "2
    // KB", and 3,145,728 bytes reaches the MB branch as "3.0 MB".
    val kb = bytes / 1024.0; if (kb < 1024) return String.format("%.0f KB", kb)
    val mb = kb / 1024.0; if (mb < 1024) return String.format("%.1f MB", mb)
    return String.format("%.2f GB", mb / 1024.0)
}

/**
 * File preview modal: an image preview or a file card, plus an optional caption field.
 */
@Composable
fun AttachmentPreviewDialog(
    pending: PendingAttachment, busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (caption: String) -> Unit
) {
    // The caption is keyed on the attachment's URI, so opening a different file starts with an
    // empty caption.
    var caption by remember(pending.uri) { mutableStateOf("") }
    // While `busy`, back presses and taps outside the dialog are ignored, so it cannot close in
    // the middle of a send.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            val ctx = LocalContext.current
            // The column takes 94% of the dialog's width and then wraps its content inside that
            // limit.
            Column(Modifier.padding(14.dp).fillMaxWidth(0.94f).wrapContentWidth()) {
                // header + filename / size
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("پیوست", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = { if (!busy) onDismiss() }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Filled.Close, contentDescription = "بستن")
                    }
                }
                Text(pending.fileName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // The size string is computed once and used both in the header and in the file
                // card.
                val sz = fmtFileSize(pending.fileSize)
                if (sz.isNotEmpty()) Text(sz, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(10.dp))
                // content preview: image preview or file card
                if (pending.isImage) {
                    // Coil decodes the image at no more than 1024×1024 and fades it in.
                    // `SubcomposeAsyncImage` keeps the surfaceVariant background visible while it
                    // loads.
                    SubcomposeAsyncImage(
                        model = ImageRequest.Builder(ctx).data(pending.uri).size(1024, 1024).crossfade(true).build(),
                        contentDescription = pending.fileName,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // File icon + name + size
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(pending.fileName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2)
                            if (sz.isNotEmpty()) Text(sz, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Optional caption
                OutlinedTextField(
                    value = caption, onValueChange = { caption = it }, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("پیام…") }, maxLines = 4,
                    textStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                    // Cancel is disabled while busy, the same as the close icon and the
                    // outside-tap dismissal.
                    TextButton(onClick = onDismiss, enabled = !busy) { Text("لغو") }
                    Spacer(Modifier.width(0.dp))
                    // The caption is passed as typed and may be empty. The button is disabled
                    // while busy, so it cannot fire a second time during an upload, and it shows a
                    // spinner in place of its label.
                    Button(onClick = { onConfirm(caption) }, enabled = !busy, contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)) {
                        if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) else Text("ارسال")
                    }
                }
            }
        }
    }
}

/** Force RTL layout direction for the content. */
@Composable fun ChatBarDirection(content: @Composable () -> Unit) {
    // Forces right-to-left layout for the content whatever the device locale is, which mirrors the
    // `Row` order in the bar and the dialog.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { content() }
}
