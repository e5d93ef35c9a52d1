/*
 * Renders the block button's content from a busy flag and a blocked flag; because both are
 * MutableState read during composition, any write to either recomposes the content.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatScreenBlockButtonContent(
    private val blockBusy: MutableState<Boolean>,
    private val blockedByMe: MutableState<Boolean>
) {
    // Button content: a spinner while the request runs, otherwise the action label.
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        // Busy is checked first, so during a request the spinner replaces whichever label would
        // otherwise apply.
        if (blockBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            // The label names the action a tap would take, so it depends only on blockedByMe.
            Text(
                text = if (blockedByMe.value) "رفع بلاک" else "بلاک کردن"
            )
        }
    }
}
