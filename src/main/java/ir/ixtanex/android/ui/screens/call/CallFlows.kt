package ir.ixtanex.android.ui.screens.call

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import ir.ixtanex.android.data.model.CallIce
import ir.ixtanex.android.data.model.CallPollResponse
import ir.ixtanex.android.data.model.CallSignal
import ir.ixtanex.android.data.model.CallStartResponse
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer

private val callJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

private fun <T> decodeCall(serializer: KSerializer<T>, obj: JsonObject): T? =
    try { callJson.decodeFromString(serializer, obj.toString()) } catch (_: Exception) { null }

// One call-signalling request: webrtc_call.php with the action and the chat; an empty object when
// the request fails.
internal suspend fun callAction(groupId: Long, repo: IxtanexRepository, action: String, extra: Map<String, Any?>): JsonObject =
    repo.webrtcCall(mapOf("action" to action, "group_id" to groupId) + extra) ?: JsonObject()

/**
 * The one way out of the call screen: tells the server (end or reject) when the call has an id,
 * stops polling, releases the engine and the renderers, then goes back. Runs once.
 */
internal suspend fun safeLeave(
    hasLeft: MutableState<Boolean>,
    pollJob: MutableState<Job?>,
    ctx: Context,
    groupId: Long,
    repo: IxtanexRepository,
    engine: CallEngine,
    localView: MutableState<SurfaceViewRenderer?>,
    remoteView: MutableState<SurfaceViewRenderer?>,
    onEnd: () -> Unit,
    reason: String = "end",
    currentCallId: Long? = null,
) {
    if (hasLeft.value) return
    hasLeft.value = true
    // The poll loop itself may be the caller; it stops on hasLeft instead.
    pollJob.value?.takeIf { it != currentCoroutineContext()[Job] }?.cancel()
    if (currentCallId != null) safeLeaveSignal(reason, currentCallId, groupId, repo)
    safeDispose(engine)
    releaseRenderers(localView, remoteView)
    onEnd()
}

private fun iceServers(ice: CallIce?): List<PeerConnection.IceServer> =
    if (ice == null || ice.turn_url.isBlank()) emptyList()
    else listOf(PeerConnection.IceServer.builder(ice.turn_url).setUsername(ice.turn_username).setPassword(ice.turn_credential).createIceServer())

// Points the engine's callbacks at the screen: candidates go to the server, the first connected
// report starts the timer, errors show as a toast and video tracks reach the renderers.
private fun wireEngine(
    engine: CallEngine, id: Long, scope: CoroutineScope, hasLeft: MutableState<Boolean>, groupId: Long,
    repo: IxtanexRepository, status: MutableState<String>, errorToast: MutableState<String?>,
    connected: MutableState<Boolean>, connectedAt: MutableState<Long?>,
    localView: MutableState<SurfaceViewRenderer?>, remoteView: MutableState<SurfaceViewRenderer?>,
) {
    engine.onIce = { c ->
        val jo = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
        scope.launch { sendCandidate(id, jo, hasLeft, groupId, repo) }
    }
    engine.onConnected = {
        if (!connected.value) {
            connected.value = true
            connectedAt.value = System.currentTimeMillis()
            status.value = "متصل"
        }
    }
    engine.onError = { errorToast.value = "خطا در تماس ($it)" }
    engine.onRemoteTrack = { remoteView.value?.let { v -> engine.attachVideo(v, false) } }
    engine.onLocalVideoTrack = { localView.value?.let { v -> engine.attachVideo(v, true) } }
}

/**
 * Polls the call until this side leaves: keeps the peer's name, hands each signal of the peer
 * to onSignal and every answer to onPoll; when the call was rejected, missed or has ended, shows
 * that and calls onOver.
 */
private suspend fun pollCall(
    id: Long, groupId: Long, repo: IxtanexRepository, hasLeft: MutableState<Boolean>, status: MutableState<String>,
    peerName: MutableState<String>, peerUsername: MutableState<String?>, peerProfile: MutableState<String?>,
    onPoll: (CallPollResponse, JsonObject) -> Unit, onSignal: (CallSignal) -> Unit, onOver: suspend () -> Unit,
) {
    while (!hasLeft.value) {
        val raw = callAction(groupId, repo, "poll", mapOf("call_id" to id))
        val r = decodeCall(CallPollResponse.serializer(), raw)
        if (r != null && r.status == "success") {
            r.peer?.let { p ->
                peerName.value = p.fullname ?: p.username
                peerUsername.value = p.username
                peerProfile.value = p.profile
            }
            onPoll(r, raw)
            // Each poll hands over the signals queued since the last one.
            r.signals.forEach(onSignal)
            val over = when (r.call_status) {
                "rejected" -> "تماس رد شد"
                "missed" -> "بی‌پاسخ"
                "ended" -> "تماس پایان یافت"
                else -> null
            }
            if (over != null) {
                status.value = over
                // The status stays readable for a moment before the screen closes.
                delay(1500)
                onOver()
                return
            }
        }
        delay(1000)
    }
}

// Outgoing: start the call, send the offer and the candidates, then poll for the answer, the
// peer's candidates and the end.
suspend fun callScreenOutgoingFlow(
    type: String, engine: CallEngine, groupId: Long, repo: IxtanexRepository, status: MutableState<String>,
    errorToast: MutableState<String?>, hasLeft: MutableState<Boolean>, pollJob: MutableState<Job?>, ctx: Context,
    localView: MutableState<SurfaceViewRenderer?>, remoteView: MutableState<SurfaceViewRenderer?>, onEnd: () -> Unit,
    callId: MutableState<Long?>, role: MutableState<String>, isVideo: MutableState<Boolean>, scope: CoroutineScope,
    connected: MutableState<Boolean>, connectedAt: MutableState<Long?>, peerName: MutableState<String>,
    peerUsername: MutableState<String?>, peerProfile: MutableState<String?>,
) {
    status.value = "در حال برقراری تماس..."
    val start = decodeCall(CallStartResponse.serializer(), callAction(groupId, repo, "start", mapOf("type" to type)))
    val id = start?.call_id
    if (start?.status != "success" || id == null) {
        status.value = start?.message ?: "تماس برقرار نشد"
        errorToast.value = status.value
        return
    }
    callId.value = id
    role.value = start.role ?: "caller"
    wireEngine(engine, id, scope, hasLeft, groupId, repo, status, errorToast, connected, connectedAt, localView, remoteView)
    engine.buildPeerConnection(iceServers(start.ice))
    engine.sendOffer { sdp -> scope.launch { outgoingOfferSignal(id, sdp, hasLeft, groupId, repo) } }
    status.value = "در حال زنگ خوردن..."
    pollJob.value = scope.launch {
        pollCall(
            id, groupId, repo, hasLeft, status, peerName, peerUsername, peerProfile,
            onPoll = { r, _ -> if (r.call_status == "active" && !connected.value) status.value = "در حال اتصال..." },
            onSignal = { s ->
                when (s.type) {
                    "answer" -> engine.handleDescription(s.payload, OutgoingFlowNoOp)
                    "candidate" -> engine.handleCandidate(s.payload)
                }
            },
            onOver = { safeLeave(hasLeft, pollJob, ctx, groupId, repo, engine, localView, remoteView, onEnd, "end", id) },
        )
    }
}

/**
 * Incoming: polls the ringing call, keeping its offer and ICE servers for acceptIncoming and the
 * peer's candidates in the engine. A call already active (accepted from the incoming-call alert) is
 * answered at once.
 */
suspend fun callScreenIncomingPollLoop(
    engine: CallEngine, isVideo: MutableState<Boolean>, status: MutableState<String>, hasLeft: MutableState<Boolean>,
    callId: MutableState<Long?>, groupId: Long, repo: IxtanexRepository, connected: MutableState<Boolean>,
    role: MutableState<String>, pollJob: MutableState<Job?>, ctx: Context, localView: MutableState<SurfaceViewRenderer?>,
    remoteView: MutableState<SurfaceViewRenderer?>, onEnd: () -> Unit, bufferedIce: MutableState<JsonObject?>,
    scope: CoroutineScope, connectedAt: MutableState<Long?>, errorToast: MutableState<String?>,
    bufferedOffer: MutableState<String?>, peerName: MutableState<String>, peerUsername: MutableState<String?>,
    peerProfile: MutableState<String?>, incomingCallId: Long,
) {
    callId.value = incomingCallId
    status.value = if (isVideo.value) "تماس تصویری..." else "تماس صوتی..."
    pollJob.value = scope.launch {
        pollCall(
            incomingCallId, groupId, repo, hasLeft, status, peerName, peerUsername, peerProfile,
            onPoll = { r, raw ->
                raw.get("ice")?.takeIf { it.isJsonObject }?.let { bufferedIce.value = it.asJsonObject }
                if (r.call_status == "active" && engine.pc == null) scope.launch {
                    acceptIncoming(
                        engine, callId, hasLeft, role, status, groupId, repo, errorToast, pollJob, ctx, localView,
                        remoteView, onEnd, bufferedIce, isVideo, scope, connected, connectedAt, bufferedOffer,
                    )
                }
            },
            onSignal = { s ->
                when (s.type) {
                    // An offer after the first one (the peer renegotiates) is answered straight away.
                    "offer" -> if (engine.pc?.remoteDescription == null) bufferedOffer.value = s.payload
                    else engine.handleDescription(s.payload) { ans -> scope.launch { sendRenegotiationAnswer(incomingCallId, ans, hasLeft, groupId, repo) } }
                    "candidate" -> engine.handleCandidate(s.payload)
                }
            },
            onOver = { safeLeave(hasLeft, pollJob, ctx, groupId, repo, engine, localView, remoteView, onEnd, "end", incomingCallId) },
        )
    }
}

// Accepts the ringing call: tells the server, builds the connection and answers the offer (waiting
// for the poll loop to bring it if it hasn't yet).
internal suspend fun acceptIncoming(
    engine: CallEngine, callId: MutableState<Long?>, hasLeft: MutableState<Boolean>, role: MutableState<String>,
    status: MutableState<String>, groupId: Long, repo: IxtanexRepository, errorToast: MutableState<String?>,
    pollJob: MutableState<Job?>, ctx: Context, localView: MutableState<SurfaceViewRenderer?>,
    remoteView: MutableState<SurfaceViewRenderer?>, onEnd: () -> Unit, bufferedIce: MutableState<JsonObject?>,
    isVideo: MutableState<Boolean>, scope: CoroutineScope, connected: MutableState<Boolean>,
    connectedAt: MutableState<Long?>, bufferedOffer: MutableState<String?>,
) {
    val id = callId.value ?: return
    // Both accept paths run here; the connection, once built, marks the call as accepted.
    if (engine.pc != null || hasLeft.value) return
    role.value = "callee"
    status.value = "در حال اتصال..."
    wireEngine(engine, id, scope, hasLeft, groupId, repo, status, errorToast, connected, connectedAt, localView, remoteView)
    engine.buildPeerConnection(iceServers(bufferedIce.value?.let { decodeCall(CallIce.serializer(), it) }))
    callAction(groupId, repo, "accept", mapOf("call_id" to id))
    while (bufferedOffer.value == null && !hasLeft.value) delay(300)
    val offer = bufferedOffer.value ?: return
    engine.handleDescription(offer) { ans -> scope.launch { sendIncomingAnswer(id, ans, hasLeft, groupId, repo) } }
}
