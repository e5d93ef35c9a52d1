/*
 * Turns the join step into a no-argument click callback. Each invoke passes the captured scope,
 * preview and joining states, repository, chat opener and context unchanged to doJoin.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.GroupPreviewInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class JoinAction(
    private val scope: CoroutineScope,
    private val preview: MutableState<GroupPreviewInfo?>,
    private val joining: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val onOpenChat: (Long) -> Unit,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        doJoin(scope, preview, joining, repo, onOpenChat, ctx)
    }
}
