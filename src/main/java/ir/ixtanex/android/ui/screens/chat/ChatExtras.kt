/*
 * Composables for the chat screen's decorative background and for special message bodies: an audio
 * or voice player card with its waveform, a checklist card, a checklist creation dialog and an
 * error report dialog. AudioPlayerCard owns one ExoPlayer per resolved source; a player listener
 * and a polling effect feed playing, position and duration state into either WaveformBar or a
 * Slider, and seeks from those controls go back to the player. ChecklistCard keeps only the draft
 * text for a new item and passes toggle, add, edit and delete requests to the caller's lambdas,
 * hiding editing controls once the checklist is closed. The two dialogs keep their inputs in
 * remembered state and report through callbacks, while isAudioDocument and fmtVoiceDuration are
 * plain helpers.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import ir.ixtanex.android.R
import ir.ixtanex.android.data.model.ChecklistPayload
import ir.ixtanex.android.ui.components.serverBase
import kotlinx.coroutines.delay

/**
 * The name is lowercased before matching and the whole name must end in a dot plus one of the
 * listed extensions, so "Song.MP3" matches while "song.mp3.txt" or a bare "mp3" does not.
 */
fun isAudioDocument(name: String): Boolean =
    name.lowercase().matches(Regex(".*\\.(mp3|wav|ogg|oga|opus|m4a|flac|aac)$"))

/**
 * Negative input is clamped to zero and minutes are never folded into hours: 125 gives "02:05",
 * 3725 gives "62:05" and -5 gives "00:00".
 */
fun fmtVoiceDuration(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    return "%02d:%02d".format(s / 60, s % 60)
}

// Subtle branded wallpaper for the message list: a faint dot grid plus a large,
// barely-there logo watermark in the center. Decorative only.
@Composable
fun ChatBackground() {
    // The primary color at 7% alpha keeps the grid faint whatever the theme is.
    val dot = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
    Canvas(Modifier.fillMaxSize()) {
        // Rows are 64dp apart and odd rows are shifted by half a step, giving a staggered grid:
        // row 0 has dots at x = 0, 64, 128dp and row 1 at 32, 96dp.
        val step = 64.dp.toPx()
        var y = 0f
        var row = 0
        // Both loops stop before reaching the canvas size, so dots start at the top-left edge,
        // none fall outside the canvas, and a zero-sized canvas draws nothing.
        while (y < size.height) {
            var x = if (row % 2 == 0) 0f else step / 2f
            while (x < size.width) {
                drawCircle(dot, radius = 3.dp.toPx(), center = Offset(x, y))
                x += step
            }
            y += step
            row++
        }
    }
    // Declared after the Canvas, so the centered logo is drawn over the dots; the null
    // contentDescription keeps it out of accessibility.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Icon(
            painter = painterResource(R.drawable.ic_logo_symbol),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .size(220.dp)
                .alpha(0.06f),
        )
    }
}

/**
 * A positive voiceDuration marks a voice message: it picks the label and mic icon and seeds the
 * total length before the player reports one, while other audio starts with a total of 0 until the
 * player is ready.
 */
@Composable
fun AudioPlayerCard(
    document: String,
    documentName: String?,
    voiceDuration: Int,
    isMe: Boolean,
    waveform: String? = null,
    viewsCount: Int = 0,
) {
    val context = LocalContext.current
    // Sources starting with "http" (which includes https) are used as they are; anything else is
    // treated as a file name under the server's documents path, so "a.ogg" becomes serverBase()
    // followed by "documents/a.ogg".
    val src = if (document.startsWith("http")) document else "${serverBase()}documents/$document"
    val isVoice = voiceDuration > 0
    // The player is held in state so the click handlers and the polling effect reach the current
    // instance and see null once it has been released.
    val player = remember { mutableStateOf<ExoPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    // A 12-second voice note starts with 12000 ms; this seed is remembered once and is later
    // replaced by the player's own duration on STATE_READY.
    val totalMs = remember { mutableLongStateOf(if (isVoice) voiceDuration * 1000L else 0L) }
    val posMs = remember { mutableLongStateOf(0L) }
    // This counter exists only to change the LaunchedEffect key below.
    val tick = remember { mutableIntStateOf(0) }

    // Keyed on src, so a new source releases the old player and builds a new one; prepare() starts
    // loading as soon as the card is composed, not on the first tap.
    DisposableEffect(src) {
        val p = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(src))
            prepare()
        }
        p.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlayingNow: Boolean) { playing.value = isPlayingNow }
            override fun onPlaybackStateChanged(state: Int) {
                // An unknown duration, which ExoPlayer reports as a negative value, becomes 0, and
                // this keeps the fallback Slider hidden.
                if (state == Player.STATE_READY) totalMs.longValue = p.duration.coerceAtLeast(0L)
                if (state == Player.STATE_ENDED) {
                    playing.value = false
                    // At the end the player is paused and rewound, so play starts it again from
                    // the start that is shown.
                    p.pause(); p.seekTo(0L)
                    posMs.longValue = 0L
                }
            }
        })
        // The player is published only after its listener is attached, so no state change is
        // missed by the UI.
        player.value = p
        // Clearing the state after release makes later taps on the play button do nothing.
        onDispose { p.release(); player.value = null }
    }
    // Polls the playback position every 500 ms while playing; the ticker re-keys the effect.
    LaunchedEffect(playing.value, tick.intValue) {
        if (playing.value) {
            delay(500)
            try {
                // The safe call skips the read if the player was released while this run was
                // waiting.
                player.value?.currentPosition?.let { posMs.longValue = it }
            } catch (e: Exception) {
            }
            // Changing a key ends this run and starts the next one, which forms the loop; when
            // playing turns false, the relaunched effect skips its body and polling stops, leaving
            // the last position shown.
            tick.intValue++
        }
    }

    // Own messages get a translucent white card with white text, and others use the theme's
    // surface colors.
    val bubble = if (isMe) Color.White.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surface
    val onColor = if (isMe) Color.White else MaterialTheme.colorScheme.onSurface

    Surface(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = bubble,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The tap checks the player's own isPlaying rather than the state, and it is
                // ignored while no player exists; the icon below only changes once the listener
                // reports the new state.
                FilledIconButton(
                    onClick = {
                        val p = player.value ?: return@FilledIconButton
                        if (p.isPlaying) p.pause() else p.play()
                    },
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = Color.White,
                    ),
                ) {
                    Icon(if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null)
                }
                Column(modifier = Modifier.weight(1f)) {
                    // Voice messages show the label with their length; otherwise a non-blank
                    // documentName is used, and failing that the last path segment, so
                    // "files/a/b.mp3" shows "b.mp3".
                    val name = when {
                        isVoice -> "پیام صوتی • ${fmtVoiceDuration(voiceDuration)}"
                        !documentName.isNullOrBlank() -> documentName
                        else -> document.substringAfterLast('/')
                    }
                    Text(
                        name,
                        color = onColor,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Entries are comma-separated integers: non-numeric ones are dropped, each
                    // value is clamped into 4..26 (used as bar heights in dp) and at most 36 are
                    // kept, so "2, 10,x,40" gives [4, 10, 26].
                    val peaks = remember(waveform) {
                        waveform?.split(',')?.mapNotNull { it.trim().toIntOrNull()?.coerceIn(4, 26) }?.take(36) ?: emptyList()
                    }
                    // A waveform is preferred; the Slider appears only without peaks and with a
                    // known duration, and with neither of these no seek control is shown.
                    if (peaks.isNotEmpty()) {
                        WaveformBar(
                            peaks = peaks,
                            positionMs = posMs.longValue,
                            durationMs = totalMs.longValue,
                            isMe = isMe,
                            onSeek = {
                                posMs.longValue = it
                                runCatching { player.value?.seekTo(it) }
                            },
                        )
                    } else if (totalMs.longValue > 0) {
                        // The value is clamped into the range, so a polled position past the
                        // reported duration cannot exceed the slider's upper bound.
                        Slider(
                            value = posMs.longValue.toFloat().coerceIn(0f, totalMs.longValue.toFloat().coerceAtLeast(1f)),
                            onValueChange = {
                                posMs.longValue = it.toLong()
                                runCatching { player.value?.seekTo(it.toLong()) }
                            },
                            valueRange = 0f..totalMs.longValue.toFloat().coerceAtLeast(1f),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                Icon(if (isVoice) Icons.Default.Mic else Icons.Default.MusicNote, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                // The source is handed to whatever app handles ACTION_VIEW; NEW_TASK allows
                // starting it from a non-activity context, and runCatching absorbs the failure
                // when no app can open the URI.
                IconButton(onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(src))
                                .putExtra(Intent.EXTRA_TITLE, documentName ?: document.substringAfterLast('/'))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Icon(Icons.Default.Download, contentDescription = "دانلود") }
            }
            // The view count row is shown only for positive counts.
            if (viewsCount > 0) {
                Text("👁 $viewsCount", color = onColor.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Waveform of amplitude bars; the played portion is tinted and a tap seeks to the middle.
@Composable
fun WaveformBar(peaks: List<Int>, positionMs: Long, durationMs: Long, isMe: Boolean, onSeek: (Long) -> Unit) {
    // Progress is the played fraction, clamped to 0..1: 3000 ms of 12000 ms gives 0.25, and a zero
    // duration gives 0.
    val progress = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSeek((durationMs * 0.5).toLong()) },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        peaks.forEachIndexed { i, peak ->
            val frac = i.toFloat() / peaks.size
            val color = when {
                frac <= progress -> MaterialTheme.colorScheme.primary
                isMe -> Color.White.copy(alpha = 0.4f)
                else -> MaterialTheme.colorScheme.outline
            }
            // Each clamped peak is used directly as the bar height in dp; 36 bars at 3dp wide with
            // 2dp gaps take 178dp.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(peak.dp)
                    .background(color, RoundedCornerShape(2.dp)),
            )
        }
    }
}

/**
 * The card never changes the checklist itself, so the rows change only when the caller passes a
 * new payload; the draft is keyed on checklist.id, so it resets when a different checklist appears
 * in the same slot.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChecklistCard(
    checklist: ChecklistPayload,
    onToggle: (Long) -> Unit,
    onAdd: (String) -> Unit,
    onDelete: ((Long) -> Unit)? = null,
    onEdit: ((Long) -> Unit)? = null,
) {
    val newText = remember(checklist.id) { mutableStateOf("") }
    Surface(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Checklist, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
                Text(
                    checklist.title,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These chips have empty click handlers and act only as labels; the second shows
                // allowAnyToggle and the third appears only when the checklist is closed.
                AssistChip(onClick = {}, label = { Text("چک‌لیست") })
                AssistChip(onClick = {}, label = { Text(if (checklist.allowAnyToggle) "همه تیک می‌زنند" else "فقط سازنده") })
                if (checklist.isClosed) {
                    AssistChip(onClick = {}, label = { Text("بسته شده") })
                }
            }
            // Rows are not clickable while the checklist is closed, and long press is wired only
            // when onEdit is given; the card sends a toggle without checking allowAnyToggle.
            checklist.items.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            enabled = !checklist.isClosed,
                            onClick = { onToggle(item.id) },
                            onLongClick = if (onEdit != null && !checklist.isClosed) ({ onEdit(item.id) }) else null,
                        )
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (item.isDone) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                        contentDescription = null,
                        tint = if (item.isDone) Color(0xFF2F9E44) else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        item.text,
                        color = if (item.isDone) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The name of the person who completed the item is shown only for done items
                    // with a non-blank name.
                    if (item.isDone && !item.doneByName.isNullOrBlank()) {
                        Text(item.doneByName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                    // The per-item delete button appears only when onDelete is supplied and the
                    // checklist is open.
                    if (onDelete != null && !checklist.isClosed) {
                        IconButton(onClick = { onDelete(item.id) }, modifier = Modifier.size(26.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "حذف", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
            }
            if (!checklist.isClosed) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newText.value,
                        onValueChange = { newText.value = it },
                        placeholder = { Text("آیتم جدید") },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                    )
                    // The draft is passed as typed, then the field is cleared.
                    IconButton(onClick = {
                        onAdd(newText.value)
                        newText.value = ""
                    }) { Icon(Icons.Default.Add, contentDescription = "افزودن") }
                }
            }
        }
    }
}

/**
 * The dialog starts with an empty title and two empty item rows; confirmation passes onSend
 * together with both state holders to ChecklistSubmitAction.
 */
@Composable
fun ChecklistCreatorDialog(onDismiss: () -> Unit, onSend: (String, List<String>) -> Unit) {
    val title = remember { mutableStateOf("") }
    val items = remember { mutableStateOf(listOf("", "")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = ChecklistSubmitAction(onSend, items, title)) { Text("ارسال جدولِ بازبینی") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("بستن") } },
        title = { Text("ساخت جدولِ بازبینی") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = title.value, onValueChange = { title.value = it }, label = { Text("عنوان (اختیاری)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                items.value.forEachIndexed { i, item ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = item,
                            onValueChange = { v -> items.value = items.value.toMutableList().also { it[i] = v } },
                            label = { Text("آیتم ${i + 1}") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // The remove button is hidden on the last remaining row, so the dialog
                        // always keeps at least one item field.
                        if (items.value.size > 1) {
                            // Removal is by position: removing index 1 from ["a", "b", "c"] leaves
                            // ["a", "c"], and the later rows renumber.
                            IconButton(onClick = { items.value = items.value.filterIndexed { idx, _ -> idx != i } }) {
                                Icon(Icons.Default.Close, contentDescription = "حذف")
                            }
                        }
                    }
                }
                // Rows can be added until there are 30, after which the add button disappears.
                if (items.value.size < 30) {
                    OutlinedButton(onClick = { items.value = items.value + "" }) { Text("+ آیتم") }
                }
            }
        },
    )
}

/**
 * The dialog has three phases driven by state: with a confirmation it offers an optional
 * view-reports button and a close label; otherwise, with a publicCode, it offers a report button;
 * with neither there is no confirm button.
 */
@Composable
fun ErrorReportDialog(
    state: ErrorReportState,
    onReport: (String) -> Unit,
    onDismiss: () -> Unit,
    onViewReports: (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when {
                state.confirmation != null -> {
                    if (onViewReports != null) {
                        TextButton(onClick = onViewReports) { Text("نمایش گزارش‌ها") }
                    }
                }
                // While reporting is true the button is disabled and shows a spinner instead of
                // its label, which blocks duplicate reports.
                state.publicCode != null -> Button(onClick = { onReport(state.publicCode) }, enabled = !state.reporting) {
                    if (state.reporting) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                    else Text("ثبت گزارش ابتدا")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(if (state.confirmation != null) "بستن" else "انصراف") } },
        title = { Text("خطای برنامه") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(state.message, style = MaterialTheme.typography.bodyMedium)
                // The code row, in monospace, appears only when a publicCode exists.
                state.publicCode?.let { code ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("کد خطا:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                            Text(code, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
                state.confirmation?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
