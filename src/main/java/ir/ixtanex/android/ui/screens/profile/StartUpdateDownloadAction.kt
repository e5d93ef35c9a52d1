/*
 * Starts an update download from a remote URL. startApkDownload runs in the captured scope and
 * reports each new UpdateUiState through setState. setState writes that value into the shared
 * MutableState, so the screen recomposes with it.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.ui.components.UpdateUiState
import ir.ixtanex.android.ui.components.startApkDownload
import kotlinx.coroutines.CoroutineScope

internal class StartUpdateDownloadAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val updateState: MutableState<UpdateUiState>
) : (String) -> Unit {
    override fun invoke(remote: String) {
        startApkDownload(
            scope = scope,
            ctx = ctx,
            remoteUrl = remote,
            setState = { updateState.value = it }
        )
    }
}
