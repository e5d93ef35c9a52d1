/*
 * Issues the given call action for the group, passing only the call id, and returns callAction's
 * JsonObject result.
 */
package ir.ixtanex.android.ui.screens.call

import com.google.gson.JsonObject
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun safeLeaveSignal(
    action: String,
    id: Long?,
    groupId: Long,
    repo: IxtanexRepository
): JsonObject {
    // A null id still goes into the map as the call_id value.
    return callAction(
        groupId,
        repo,
        action,
        mapOf("call_id" to id)
    )
}
