/*
 * Asks the repository to pin a message in a group, then mirrors the pin returned by the server
 * into the shared state.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.PinnedMessage
import ir.ixtanex.android.data.repository.IxtanexRepository

internal suspend fun pinMessage(repo: IxtanexRepository, gid: Long,
    pin: PinnedMessage, pinnedState: MutableState<PinnedMessage?>,
) {
    val resp = repo.pin(gid, pin.id)
    // A null response gives a null pinned value, and the else branch then clears the state.
    val pinned = resp?.get("pinned")
    if (pinned != null && !pinned.isJsonNull) {
        // An unparsable pin leaves the current state as it is
        try {
            // The element is turned back into JSON text so the shared jsonParser can decode it.
            pinnedState.value = jsonParser.decodeFromString(PinnedMessage.serializer(), pinned.toString())
        } catch (_: Exception) {}
    } else {
        pinnedState.value = null
    }
}
