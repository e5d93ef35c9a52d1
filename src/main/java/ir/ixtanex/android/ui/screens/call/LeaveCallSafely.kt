package ir.ixtanex.android.ui.screens.call

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.Job

import org.webrtc.SurfaceViewRenderer

/**
 * Passes every argument unchanged to safeLeave and adds no checks of its own; onEnd is
 * handed on as given.
 */
suspend fun leaveCallSafely(hasLeft: MutableState<Boolean>, pollJob: MutableState<Job?>, ctx: Context, groupId: Long, repo: IxtanexRepository, engine: CallEngine, localView: MutableState<SurfaceViewRenderer?>, remoteView: MutableState<SurfaceViewRenderer?>, onEnd: () -> Unit) {
    safeLeave(hasLeft, pollJob, ctx, groupId, repo, engine, localView, remoteView, onEnd)
}
