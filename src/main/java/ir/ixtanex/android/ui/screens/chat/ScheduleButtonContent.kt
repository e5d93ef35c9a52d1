/*
 * Renders the confirm button of the schedule dialog. A click launches a coroutine that asks the
 * repository to schedule the current input for groupId at the time typed in whenText. On success
 * it shows a short toast, clears the input and closes the dialog. On failure it shows a long toast
 * with the expected date and time pattern.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScheduleButtonContent(
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val input: MutableState<String>,
    private val whenText: MutableState<String>,
    private val showSched: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                scope.launch {
                    // Both texts are read when the coroutine runs, not when the button was
                    // composed.
                    val ok = repo.scheduleMessage(groupId, input.value, whenText.value)
                    if (ok) {
                        Toast.makeText(ctx, "زمان\u200cبندی شد", Toast.LENGTH_SHORT).show()
                        // The input is cleared only on success, so after a failure the text stays
                        // in place for a retry.
                        input.value = ""
                        showSched.value = false
                    } else Toast.makeText(ctx, "خطا — قالب: YYYY-MM-DD HH:MM", Toast.LENGTH_LONG).show()
                }
            },
            content = { Text("زمان\u200cبندی") }
        )
    }
}
