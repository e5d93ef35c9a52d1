/*
 * Packages the preview-loading step as a no-argument callback, for example for a retry button.
 * Each invoke forwards the captured scope, repository, username, groupId, chat opener and the
 * loading, error and preview states unchanged to load.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.GroupPreviewInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class LoadAction(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val username: String,
    private val groupId: Long,
    private val onOpenChat: (Long) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val preview: MutableState<GroupPreviewInfo?>,
) : () -> Unit {
    override fun invoke() {
        load(
            scope,
            repo,
            username,
            groupId,
            onOpenChat,
            loading,
            error,
            preview,
        )
    }
}
