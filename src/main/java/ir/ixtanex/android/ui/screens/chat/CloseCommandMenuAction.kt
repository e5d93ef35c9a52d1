/*
 * A no-argument callback that passes the command-menu state and false to writeCmdMenuExpanded.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class CloseCommandMenuAction(
    private val cmdMenuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        writeCmdMenuExpanded(cmdMenuExpanded, false)
    }
}
