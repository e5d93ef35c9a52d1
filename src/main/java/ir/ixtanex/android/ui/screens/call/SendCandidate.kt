/*
 * Serialises a candidate JSON object to text and sends it as a "candidate" signal for the call,
 * skipping the send once the user has left.
 */
package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import org.json.JSONObject

internal suspend fun sendCandidate(
    callId: Long,
    jo: JSONObject,
    hasLeft: MutableState<Boolean>,
    groupId: Long,
    repo: IxtanexRepository
) {
    // The flag is read at each call, so candidates produced after leaving are discarded.
    if (!hasLeft.value) {
        callAction(
            groupId,
            repo,
            "signal",
            mapOf(
                "call_id" to callId,
                "type" to "candidate",
                "payload" to jo.toString()
            )
        )
    }
}
