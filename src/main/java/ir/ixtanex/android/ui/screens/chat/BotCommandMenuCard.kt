/*
 * Wraps the bot command menu in an elevated, rounded Material 3 card and passes every chat state
 * holder it receives straight through to BotCommandMenuContent. The class keeps no state of its
 * own: its fields are MutableState holders, a coroutine scope, a context and a repository, all
 * owned by the caller. Any writes the content makes through those states therefore reach the rest
 * of the chat screen that reads them. The content is built on each composition and then invoked
 * with the Card's ColumnScope as its receiver.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

class BotCommandMenuCard(
    private val cmdMenuExpanded: MutableState<Boolean>,
    private val info: MutableState<ChatInfo?>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val blockedByMe: MutableState<Boolean>,
    private val blockedMe: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val mutedUntil: MutableState<String?>,
    private val e2eeState: MutableState<IxtanexRepository.E2eeChatState?>,
    private val e2eeError: MutableState<String?>,
    private val replyTo: MutableState<Message?>,
    private val myId: MutableState<Long>,
    private val messages: MutableState<List<Message>>,
    private val pendingIds: MutableState<Set<Long>>,
    private val pendingScroll: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val lastId: MutableState<Long>,
    private val errorReport: MutableState<ErrorReportState?>
) {
    /**
     * Draws a full-width card with 8dp bottom padding, 16dp corners and 6dp elevation on
     * surfaceContainerHigh. Inside the Card's content lambda, this is the card's ColumnScope, and
     * it is handed to the built content.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The arguments are positional, so their order must follow the parameter order of
        // BotCommandMenuContent; swapping two states of the same type, such as blockedByMe and
        // blockedMe, still compiles but mixes them up.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            content = {
                BotCommandMenuContent(
                    cmdMenuExpanded, info, scope, ctx, repo, groupId, blockedByMe, blockedMe,
                    isMuted, mutedUntil, e2eeState, e2eeError, replyTo, myId, messages,
                    pendingIds, pendingScroll, input, sending,
                    e2eePayloads, lastId, errorReport
                )(this)
            }
        )
    }
}
