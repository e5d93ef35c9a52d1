package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

suspend fun sendRenegotiationAnswer(incomingId: Long, ans: String, hasLeft: MutableState<Boolean>, groupId: Long, repo: IxtanexRepository) {
    // No signal once hasLeft is set; otherwise the answer goes out under incomingId.
    if (!hasLeftCall(hasLeft)) callAction(groupId, repo, "signal", mapOf("call_id" to incomingId, "type" to "answer", "payload" to ans))
}
