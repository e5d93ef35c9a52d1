/*
 * Renders the delete button's content from a single busy flag; as a MutableState read in
 * composition, flipping it switches between the spinner and a fixed label.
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

internal class ChatScreenDeleteButtonContent(
    private val deleteBusy: MutableState<Boolean>
) {
    // Button content: a spinner while the request runs, otherwise the action label.
    @Composable
    operator fun invoke(
        rowScope: RowScope
    ) {
        if (deleteBusy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            // Unlike the block button, this label never changes, since deletion has no reverse
            // state to show.
            Text("حذف")
        }
    }
}
