package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

suspend fun incomingPollAnswerAt5(incomingId: Long, ans: String, hasLeft: MutableState<Boolean>, groupId: Long, repo: IxtanexRepository) {
    // Same guard and payload as sendRenegotiationAnswer: the answer is sent only while hasLeft is
    // false.
    if (!hasLeftCall(hasLeft)) callAction(groupId, repo, "signal", mapOf("call_id" to incomingId, "type" to "answer", "payload" to ans))
}
