/*
 * Serves as the (Double, Double) callback for a picked latitude and longitude. It writes the
 * picker flag, then starts a coroutine in the given scope that builds a SendLocationMessage from
 * the same states and runs it. The handler keeps no state of its own. Every MutableState is passed
 * straight through, so the sender reads and writes the very states the screen holds.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closes the location picker and sends the picked coordinates as a location message. */
internal class LocationPickedHandler(
    private val scope: CoroutineScope,
    private val showLocationPicker: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val blockedByMe: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val input: MutableState<String>,
    private val replyTo: MutableState<Message?>,
    private val myId: MutableState<Long>,
    private val messages: MutableState<List<Message>>,
    private val pendingIds: MutableState<Set<Long>>,
    private val pendingScroll: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    private val lastId: MutableState<Long>,
) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lng: Double) {
        // The picker flag is written before launching, so it changes even when the send is later
        // refused or fails.
        writeShowLocationPicker(showLocationPicker, false)
        // The send suspends on repository calls, so it runs in the scope and invoke returns at
        // once.
        scope.launch {
            SendLocationMessage(
                lat = lat, lng = lng, repo = repo, groupId = groupId, ctx = ctx,
                blockedByMe = blockedByMe, info = info, blockedMe = blockedMe,
                isMuted = isMuted, mutedUntil = mutedUntil, input = input, replyTo = replyTo,
                myId = myId, messages = messages, pendingIds = pendingIds,
                pendingScroll = pendingScroll, sending = sending, e2eeState = e2eeState,
                lastId = lastId,
            ).invoke()
        }
    }
}
