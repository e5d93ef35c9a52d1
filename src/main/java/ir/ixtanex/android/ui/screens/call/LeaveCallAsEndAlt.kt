/*
 * Follows the same end-of-call path as leaveCallAsEnd, sending identical values to safeLeave but
 * by position.
 */
package ir.ixtanex.android.ui.screens.call

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.Job

import org.webrtc.SurfaceViewRenderer

internal suspend fun leaveCallAsEndAlt(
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
    // Positional arguments rely on safeLeave declaring hasLeft through onEnd first, then the
    // reason, then the call id, and reordering that signature could bind values to the wrong
    // parameters where the types match.
    safeLeave(hasLeft, pollJob, ctx, groupId, repo, engine, localView, remoteView, onEnd, "end", callId.value)
}
