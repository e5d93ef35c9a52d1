/*
 * Turns a pin request for one message into a no-argument callback: invoking it updates the shared
 * pinnedMessage state from the server's reply and shows a toast.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PinnedMessage
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pins message in the group and sets the shared pin state from the server reply.
 */
class PinMessageAction(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val message: Message,
    private val ctx: Context,
    private val pinnedMessage: MutableState<PinnedMessage?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The reply decides the outcome, not this request, so the result may be that nothing
            // is pinned.
            val res = repo.pin(groupId, message.id)

            try {
                // A missing or null "pinned" field means nothing is pinned anymore
                val pinned = res?.get("pinned")
                // A null reply also ends up in the else branch and clears the state.
                if (pinned != null && !pinned.isJsonNull) {
                    // The pinned element is turned back into JSON text and decoded with
                    // jsonParser. If decoding throws, the state keeps its old value and no toast
                    // is shown.
                    pinnedMessage.value = jsonParser.decodeFromString(PinnedMessage.serializer(), pinned.toString())
                } else
                    pinnedMessage.value = null

                // The toast text is chosen from the state just written, so it reports what the
                // reply set.
                Toast.makeText(ctx, if (pinnedMessage.value != null) "پیام سنجاق شد" else "سنجاق برداشته شد", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
            }
        }
    }
}
