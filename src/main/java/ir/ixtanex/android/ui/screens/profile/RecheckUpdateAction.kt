/*
 * Wraps recheckUpdate as a callback with no arguments. It holds the update state, coroutine scope
 * and Context that recheckUpdate needs, so callers can trigger a recheck without passing them.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.ui.components.UpdateUiState
import kotlinx.coroutines.CoroutineScope

private class RecheckUpdateAction(
    private val updateState: MutableState<UpdateUiState>,
    private val scope: CoroutineScope,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        recheckUpdate(updateState, scope, ctx)
    }
}
