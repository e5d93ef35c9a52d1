/*
 * Wraps the membership-request step as a no-argument click callback. Each invoke forwards the
 * captured scope, preview, requesting flag, repository, context and requestSent flag unchanged to
 * doRequest.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.GroupPreviewInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class RequestAction(
    private val scope: CoroutineScope,
    private val preview: MutableState<GroupPreviewInfo?>,
    private val requesting: MutableState<Boolean>,
    private val repo: IxtanexRepository,
    private val ctx: Context,
    private val requestSent: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        doRequest(scope, preview, requesting, repo, ctx, requestSent)
    }
}
