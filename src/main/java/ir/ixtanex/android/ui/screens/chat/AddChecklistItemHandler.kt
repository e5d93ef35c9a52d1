/*
 * Turns the add-item action into a (checklist id, text) callback for the checklist UI. Each call
 * builds a fresh AddChecklistItemAction and runs it.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddChecklistItemHandler(
    private val scope: CoroutineScope, private val m: Message, private val ctx: Context,
    private val repo: IxtanexRepository, private val groupId: Long,
    private val e2eePayloads: MutableState<Map<Long, IxtanexRepository.E2eePayload>>,
    private val messages: MutableState<List<Message>>
) : (Long, String) -> Unit {
        override operator fun invoke(clId: Long, text: String) {
            // The repository calls suspend, so the work is launched in scope and invoke returns at
            // once.
            scope.launch {
                AddChecklistItemAction(m, ctx, text, repo, groupId, clId, e2eePayloads, messages).run()
            }
        }
    }
