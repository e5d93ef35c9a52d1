/*
 * Turns the toggle action into an item-id callback for the checklist UI. Each call launches a
 * fresh ToggleChecklistItemAction in the given scope.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleChecklistItemHandler(
    private val scope: CoroutineScope, private val message: Message, private val repo: IxtanexRepository,
    private val groupId: Long, private val ctx: Context,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val messages: MutableState<List<Message>>
) : (Long) -> Unit {
        override operator fun invoke(itemId: Long) {
            // The repository calls suspend, so invoke only launches the work and returns at once.
            scope.launch {
                ToggleChecklistItemAction(message, itemId, repo, groupId, ctx, e2eePayloads, messages).run()
            }
        }
    }
