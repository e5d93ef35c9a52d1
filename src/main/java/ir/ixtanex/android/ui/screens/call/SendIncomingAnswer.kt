package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

// Top-level reader for CallScreen's hasLeft flag, shared by the answer senders.
internal fun hasLeftCall(hasLeft: MutableState<Boolean>): Boolean =
    hasLeft.value

suspend fun sendIncomingAnswer(id: Long, ans: String, hasLeft: MutableState<Boolean>, groupId: Long, repo: IxtanexRepository) {
    // Once hasLeft is true the answer is dropped, so no signal is sent after leaving the call.
    if (!hasLeftCall(hasLeft)) callAction(groupId, repo, "signal", mapOf("call_id" to id, "type" to "answer", "payload" to ans))
}
