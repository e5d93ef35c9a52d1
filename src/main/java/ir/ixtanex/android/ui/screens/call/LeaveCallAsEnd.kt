/*
 * Ends the current call by handing the teardown handles to safeLeave with the reason "end".
 */
package ir.ixtanex.android.ui.screens.call

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.Job

import org.webrtc.SurfaceViewRenderer

internal suspend fun leaveCallAsEnd(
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
    // callId is read once here, so safeLeave gets the id held at the moment of leaving, which is
    // null if none was ever set, and sees no later writes to the state.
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
        reason = "end",
        currentCallId = callId.value,
    )
}
