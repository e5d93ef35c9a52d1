/*
 * Leaves the call through safeLeave, choosing the reason it reports from the showAccept flag.
 */
package ir.ixtanex.android.ui.screens.call

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.Job

import org.webrtc.SurfaceViewRenderer

internal suspend fun leaveCallAsEndOrReject(
    showAccept: Boolean,
    callId: MutableState<Long?>,
    hasLeft: MutableState<Boolean>,
    pollJob: MutableState<Job?>,
    ctx: Context,
    groupId: Long,
    repo: IxtanexRepository,
    engine: CallEngine,
    localView: MutableState<SurfaceViewRenderer?>,
    remoteView: MutableState<SurfaceViewRenderer?>,
    onEnd: () -> Unit,
) {
    // true gives "reject" and false gives "end"; with no other branch, these two strings are the
    // only reasons this path sends, and the call id is again read once at the moment of leaving.
    val reason = if (showAccept) "reject" else "end"
    safeLeave(
        hasLeft = hasLeft,
        pollJob = pollJob,
        ctx = ctx,
        groupId = groupId,
        repo = repo,
        engine = engine,
        localView = localView,
        remoteView = remoteView,
        onEnd = onEnd,
        reason = reason,
        currentCallId = callId.value,
    )
}
