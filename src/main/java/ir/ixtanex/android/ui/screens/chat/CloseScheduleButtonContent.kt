/*
 * Shows a cancel text button that closes the schedule dialog by setting the shared showSched flag
 * to false.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CloseScheduleButtonContent(
    private val showSched: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember { { showSched.value = false } },
            content = { Text("انصراف") }
        )
    }
}
