/*
 * Renders the current chat's bot commands as a menu inside a column of at most 240dp, with a
 * header row carrying a close button. The class only holds the chat screen's shared MutableState
 * objects plus the coroutine scope, context, repository and group id. It forwards all of them to a
 * BotCommandSender built for each command row, so a tap works on the same state the rest of the
 * screen reads. The list comes from info.value on each composition, so replacing the chat info
 * redraws the rows. Callers call the instance itself as a composable.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.BotCommand
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

/** Card content listing the bot's commands; tapping a row runs that command. */
internal class BotCommandMenuContent(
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
     * Declared as an operator so an instance can be called like a function from inside a
     * composable block.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The 240dp height cap keeps a long command list from growing the card: the extra rows
        // scroll inside. The remembered scroll state keeps the offset across recompositions.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState())
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "دستورهای ربات",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall
                )
                // remember keeps one close action for the life of this composition instead of
                // building a new one on every recomposition. It wraps cmdMenuExpanded, the same
                // state each BotCommandSender receives.
                val onClose = remember { CloseCommandMenuAction(cmdMenuExpanded) }
                IconButton(onClose, Modifier.size(28.dp)) {
                    // With a null contentDescription, accessibility services get no label for this
                    // button.
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            // Reading info.value here subscribes this composable to the state, so assigning new
            // chat info recomposes the list.
            val currentInfo = info.value
            // A null ChatInfo and an empty command list both end up here as an empty list, so both
            // show the placeholder text.
            val botCommands: List<BotCommand> = currentInfo?.botCommands ?: emptyList()
            if (botCommands.isEmpty()) {
                Text(
                    "دستوری ثبت نشده است",
                    Modifier.padding(14.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Rows follow the order of botCommands as stored in the chat info; nothing here
                // sorts or removes duplicates.
                for (cmd in botCommands) {
                    // clickable comes before padding, so the touch target spans the full row
                    // including its padding. The handler is a fresh BotCommandSender for this
                    // row's cmd, built again on each recomposition, unlike the remembered close
                    // action.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable(
                                onClick = BotCommandSender(
                                    scope, cmdMenuExpanded, cmd, ctx, repo, groupId, blockedByMe, info,
                                    blockedMe, isMuted, mutedUntil, e2eeState, e2eeError, replyTo, myId,
                                    messages, pendingIds, pendingScroll, input, sending, e2eePayloads,
                                    lastId, errorReport
                                )
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A slash is prepended for display, e.g. command "start" shows as
                        // "/start". The 96dp minimum width lines the descriptions up in one column
                        // when command names are short.
                        Text(
                            "/" + cmd.command,
                            Modifier.widthIn(min = 96.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Long descriptions are cut to a single line with an ellipsis, so every
                        // row stays the same height.
                        Text(
                            cmd.description,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A divider follows every row, the last one included. Its 14dp start inset
                    // matches the row's horizontal padding.
                    HorizontalDivider(
                        Modifier.padding(start = 14.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                    )
                }
            }
        }
    }
}
