/*
 * Sends an offer payload as a "signal" call action carrying the call id, but only while the user
 * has not left the call.
 */
package ir.ixtanex.android.ui.screens.call

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun outgoingOfferSignal(
    id: Long,
    payload: String,
    hasLeft: MutableState<Boolean>,
    groupId: Long,
    repo: IxtanexRepository
) {
    // Once hasLeft is true, the offer is dropped without any call or error.
    if (!hasLeft.value) {
        callAction(
            groupId,
            repo,
            "signal",
            mapOf(
                "call_id" to id,
                "type" to "offer",
                "payload" to payload
            )
        )
    }
}
