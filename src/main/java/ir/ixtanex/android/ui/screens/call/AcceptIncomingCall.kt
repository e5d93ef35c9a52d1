/*
 * Accepts an incoming call as a suspend function that passes every argument unchanged and by name
 * to acceptIncoming, and returns when that call returns.
 */
package ir.ixtanex.android.ui.screens.call

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.webrtc.SurfaceViewRenderer

/**
 * Takes Compose state holders rather than plain values, so anything acceptIncoming writes into
 * callId, status, connected, the buffered offer or ICE, or the view slots is seen by every
 * composable reading the same MutableState objects.
 */
internal suspend fun acceptIncomingCall(
    engine: CallEngine,
    callId: MutableState<Long?>,
    hasLeft: MutableState<Boolean>,
    role: MutableState<String>,
    status: MutableState<String>,
    groupId: Long,
    repo: IxtanexRepository,
    errorToast: MutableState<String?>,
    pollJob: MutableState<Job?>,
    ctx: Context,
    localView: MutableState<SurfaceViewRenderer?>,
    remoteView: MutableState<SurfaceViewRenderer?>,
    onEnd: () -> Unit,
    bufferedIce: MutableState<JsonObject?>,
    isVideo: MutableState<Boolean>,
    scope: CoroutineScope,
    connected: MutableState<Boolean>,
    connectedAt: MutableState<Long?>,
    bufferedOffer: MutableState<String?>,
) {
    // Named arguments bind all nineteen values to the matching parameters whatever order
    // acceptIncoming declares them in.
    acceptIncoming(
        engine = engine,
        callId = callId,
        hasLeft = hasLeft,
        role = role,
        status = status,
        groupId = groupId,
        repo = repo,
        errorToast = errorToast,
        pollJob = pollJob,
        ctx = ctx,
        localView = localView,
        remoteView = remoteView,
        onEnd = onEnd,
        bufferedIce = bufferedIce,
        isVideo = isVideo,
        scope = scope,
        connected = connected,
        connectedAt = connectedAt,
        bufferedOffer = bufferedOffer,
    )
}
