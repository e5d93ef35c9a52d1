/*
 * Routes a call screen's launch to either the incoming poll loop or the outgoing flow, passing the
 * screen's shared Compose state through unchanged so that the chosen flow can update status, views
 * and peer details.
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
 * Suspends until the chosen flow returns. The type argument reaches only the outgoing flow, while
 * bufferedIce and bufferedOffer reach only the incoming loop.
 */
suspend fun runCallLauncher(isIncoming: Boolean, incomingCallId: Long?, engine: CallEngine, isVideo: MutableState<Boolean>, status: MutableState<String>, hasLeft: MutableState<Boolean>, callId: MutableState<Long?>, groupId: Long, repo: IxtanexRepository, connected: MutableState<Boolean>, role: MutableState<String>, pollJob: MutableState<Job?>, ctx: Context, localView: MutableState<SurfaceViewRenderer?>, remoteView: MutableState<SurfaceViewRenderer?>, onEnd: () -> Unit, bufferedIce: MutableState<JsonObject?>, scope: CoroutineScope, connectedAt: MutableState<Long?>, errorToast: MutableState<String?>, bufferedOffer: MutableState<String?>, peerName: MutableState<String>, peerUsername: MutableState<String?>, peerProfile: MutableState<String?>, type: String) {
    // The else pairs with the outer if, so an incoming call with a null incomingCallId starts
    // neither flow and returns at once.
    if (isIncoming) { if (incomingCallId != null) callScreenIncomingPollLoop(engine, isVideo, status, hasLeft, callId, groupId, repo, connected, role, pollJob, ctx, localView, remoteView, onEnd, bufferedIce, scope, connectedAt, errorToast, bufferedOffer, peerName, peerUsername, peerProfile, incomingCallId) }
    else callScreenOutgoingFlow(type, engine, groupId, repo, status, errorToast, hasLeft, pollJob, ctx, localView, remoteView, onEnd, callId, role, isVideo, scope, connected, connectedAt, peerName, peerUsername, peerProfile)
}
