/*
 * Renders a button in the theme's error color whose click runs DeleteMessageAction. That action
 * clears deleteTarget, removes the message from the list at once, and launches deleteMessageJob,
 * which puts the message back if the server call fails.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun DeleteMessageButton(
    target: Message,
    scope: CoroutineScope,
    deleteTarget: MutableState<Message?>,
    messages: MutableState<List<Message>>,
    highlightedId: MutableState<Long?>,
    repo: IxtanexRepository,
    ctx: Context,
) {
    // A new DeleteMessageAction is built on each recomposition with the current target and
    // holders; a click also clears the highlight when it points at this message.
    Button(
        onClick =
            DeleteMessageAction(
                target = target,
                scope = scope,
                deleteTarget = deleteTarget,
                messages = messages,
                highlightedId = highlightedId,
                repo = repo,
                ctx = ctx,
            ),
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) {
        Text("حذف")
    }
}
