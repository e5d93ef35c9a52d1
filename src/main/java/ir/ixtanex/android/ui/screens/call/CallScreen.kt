/*
 * Runs one voice or video call, outgoing or incoming, on a single screen. Each piece of call state
 * is a remembered MutableState handed by reference to the flow functions, so their coroutines
 * write status, peer details, role and connectedAt, and the screen recomposes from those writes.
 * One launched effect starts the flow once, and one disposable effect passes the poll job, engine
 * and renderer holders to CallEngineDisposable for teardown. A second effect, keyed on showAccept,
 * covers the ringing phase. The button row shows reject and answer until role becomes "callee",
 * then microphone, camera and end or close controls.
 */
package ir.ixtanex.android.ui.screens.call

import android.media.Ringtone
import android.os.Vibrator
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.JsonObject
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.navigation.startIncomingAlert
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer
import kotlin.jvm.internal.Ref

/**
 * The call screen: route arguments groupId, type ("voice"/"video") and callId (0 = outgoing).
 */
@Composable
fun CallScreen(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing arguments bundle falls back to 0L, and an absent groupId is also read as 0.
    val groupId = entry.arguments?.getLong("groupId") ?: 0L
    val type = entry.arguments?.getString("type") ?: "voice"
    // A callId of 0 means outgoing, so takeIf turns it into null. For example, 0 gives null and
    // isIncoming is false, while 42 gives 42 and the screen polls that ringing call.
    val incomingCallId = entry.arguments?.getLong("callId")?.takeIf { it != 0L }
    val isIncoming = incomingCallId != null
    val ctx = LocalContext.current
    val repo = remember { IxtanexRepository(ctx) }
    val scope = rememberCoroutineScope()
    // Remembered once, so the video flag is fixed by the route type at first composition.
    val engine = remember { CallEngine(ctx, type == "video") }
    // These holders are passed as objects, not values, so writes from the launched flows are seen
    // here.
    val callId = remember { mutableStateOf<Long?>(null) }
    val hasLeft = remember { mutableStateOf(false) }
    val role = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val errorToast = remember { mutableStateOf<String?>(null) }
    val pollJob = remember { mutableStateOf<Job?>(null) }
    val localView = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val remoteView = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val bufferedIce = remember { mutableStateOf<JsonObject?>(null) }
    val bufferedOffer = remember { mutableStateOf<String?>(null) }
    val isVideo = remember { mutableStateOf(type == "video") }
    val connected = remember { mutableStateOf(false) }
    val connectedAt = remember { mutableStateOf<Long?>(null) }
    val peerName = remember { mutableStateOf("") }
    val peerUsername = remember { mutableStateOf<String?>(null) }
    val peerProfile = remember { mutableStateOf<String?>(null) }
    // Local copies seeded from the engine. Only the buttons below flip them and then tell the
    // engine, so the two stay in step only through these buttons.
    var micOn by remember { mutableStateOf(engine.micOn) }
    var camOn by remember { mutableStateOf(engine.camOn) }
    // Every way out of the screen finishes by popping this entry off the back stack.
    val onEnd: () -> Unit = { nav.popBackStack() }
    // Incoming and not accepted yet: acceptIncoming gives this side its role.
    val showAccept = isIncoming && role.value != "callee"
    // Ends the call, or rejects it while it still rings; the server hears of it.
    val leave: () -> Unit = { scope.launch { leaveCallAsEndOrReject(showAccept, callId, hasLeft, pollJob, ctx, groupId, repo, engine, localView, remoteView, onEnd) } }

    // Keyed on Unit, so the call flow starts once and is not restarted by recomposition.
    // isIncoming and type let runCallLauncher choose between the outgoing and incoming paths.
    LaunchedEffect(Unit) {
        runCallLauncher(
            isIncoming, incomingCallId, engine, isVideo, status, hasLeft, callId, groupId, repo, connected, role,
            pollJob, ctx, localView, remoteView, onEnd, bufferedIce, scope, connectedAt, errorToast, bufferedOffer,
            peerName, peerUsername, peerProfile, type,
        )
    }
    // The Unit key means this effect is disposed only when the screen leaves composition, not when
    // any state changes.
    DisposableEffect(Unit) { CallEngineDisposable(pollJob, engine, localView, remoteView) }
    // The ringtone and vibration last while the incoming call waits to be accepted.
    DisposableEffect(showAccept) {
        // The holders are filled only while ringing. When showAccept turns false, this effect is
        // disposed and restarts with both left null.
        val ringtoneRef = Ref.ObjectRef<Ringtone?>()
        val vibratorRef = Ref.ObjectRef<Vibrator?>()
        // startIncomingAlert returns a pair that is destructured into the ringtone and the
        // vibrator.
        if (showAccept) startIncomingAlert(ctx).let { (r, v) -> ringtoneRef.element = r; vibratorRef.element = v }
        RingtoneVibratorDisposable(ringtoneRef, vibratorRef)
    }
    // System back leaves as the end button does.
    BackHandler(onBack = leave)
    // Keyed on the message text, so the same error set twice in a row does not toast a second
    // time.
    LaunchedEffect(errorToast.value) {
        errorToast.value?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }

    // The video layers are drawn first, so the name, status and buttons paint over them.
    Box(Modifier.fillMaxSize().background(Color(0xFF10141F))) {
        if (isVideo.value) {
            CallVideoView(engine, remoteView, isLocal = false, Modifier.fillMaxSize())
            // The local preview is a 110 by 150 dp box in the top end corner, above the
            // full-screen remote video.
            CallVideoView(engine, localView, isLocal = true, Modifier.align(Alignment.TopEnd).padding(16.dp).size(110.dp, 150.dp))
        }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(Modifier.padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                UserAvatar(peerProfile.value, 96)
                Spacer(Modifier.height(16.dp))
                // The name falls back to the username when blank, then to "..." until the first
                // poll brings the peer.
                Text(peerName.value.ifBlank { peerUsername.value ?: "..." }, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                Text(status.value, color = Color(0xFFAAB3C5), style = MaterialTheme.typography.bodyMedium)
                // The timer appears only after onConnected in wireEngine sets connectedAt on the
                // first connected report.
                connectedAt.value?.let { CallTimer(it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
                // Stays true until acceptIncoming sets role to "callee", even while the answer is
                // in flight.
                if (showAccept) {
                    CallButton("رد", Color(0xFFEF4444), onClick = leave) { CallEndIcon() }
                    CallButton("پاسخ", Color(0xFF22C55E), onClick = {
                        scope.launch {
                            acceptIncomingCall(
                                engine, callId, hasLeft, role, status, groupId, repo, errorToast, pollJob, ctx, localView,
                                remoteView, onEnd, bufferedIce, isVideo, scope, connected, connectedAt, bufferedOffer,
                            )
                        }
                    }) { CallIcon() }
                } else {
                    // The label and colour follow micOn: gray when muted, dark blue when on.
                    CallButton(if (micOn) "میکروفون روشن" else "میکروفون خاموش", Color(if (micOn) 0xFF2A3146 else 0xFF6B7280), onClick = {
                        micOn = !micOn
                        engine.toggleMic(micOn)
                    }) { Icon(if (micOn) Icons.Default.Mic else Icons.Default.MicOff, null, tint = Color.White) }
                    // The camera toggle exists only for video calls.
                    if (isVideo.value) {
                        CallButton(if (camOn) "دوربین روشن" else "دوربین خاموش", Color(if (camOn) 0xFF2A3146 else 0xFF6B7280), onClick = {
                            camOn = !camOn
                            engine.toggleCam(camOn)
                        }) { Icon(if (camOn) Icons.Default.Videocam else Icons.Default.VideocamOff, null, tint = Color.White) }
                    }
                    if (callId.value == null) {
                        // No call yet (starting, or the start failed): close only.
                        CallButton("بستن", Color(0xFF2A3146), onClick = {
                            scope.launch { leaveCallSafely(hasLeft, pollJob, ctx, groupId, repo, engine, localView, remoteView, onEnd) }
                        }) { CloseIcon() }
                    } else {
                        // The same leave action as system back.
                        CallButton("پایان تماس", Color(0xFFEF4444), onClick = leave) { CallEndIcon() }
                    }
                }
            }
        }
    }
}

// A round call button; label names it for accessibility.
@Composable
private fun CallButton(label: String, color: Color, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // The icons pass null descriptions, so the label set here is what accessibility services read.
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(64.dp).semantics { contentDescription = label },
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color),
        content = icon,
    )
}

/**
 * Creates a renderer inside an AndroidView and publishes it through the given holder.
 */
@Composable
private fun CallVideoView(engine: CallEngine, view: MutableState<SurfaceViewRenderer?>, isLocal: Boolean, modifier: Modifier) {
    AndroidView(
        factory = { c ->
            SurfaceViewRenderer(c).also {
                // The renderer must be initialised with the engine's EGL context before any track
                // is attached to it.
                it.init(engine.eglContext(), null)
                // Storing the renderer lets onRemoteTrack and onLocalVideoTrack attach tracks that
                // arrive after the view exists.
                view.value = it
                engine.attachVideo(it, isLocal)
            }
        },
        modifier = modifier,
    )
}

// Minutes and seconds since the call connected.
@Composable
private fun CallTimer(since: Long) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop is cancelled when the timer leaves composition and restarts if since changes.
    LaunchedEffect(since) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // coerceAtLeast(0) keeps a clock reading earlier than since from showing negative time. For
    // example, 125000 ms gives 125 s, shown as "02:05"; minutes are not capped, so 3725 s shows as
    // "62:05".
    val secs = ((now - since) / 1000).coerceAtLeast(0)
    Text("%02d:%02d".format(secs / 60, secs % 60), color = Color.White, style = MaterialTheme.typography.titleMedium)
}
