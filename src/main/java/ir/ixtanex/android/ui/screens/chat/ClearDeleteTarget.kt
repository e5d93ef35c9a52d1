/*
 * Resets the shared deleteTarget holder to null when it is called as a () -> Unit callback.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message

internal class ClearDeleteTarget(
    private val deleteTarget: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
