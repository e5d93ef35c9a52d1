/*
 * Renders the cancel action of the leave confirmation, which only closes the dialog by clearing
 * the shared showLeaveConfirm flag.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun LeaveConfirmCancelButton(showLeaveConfirm: MutableState<Boolean>) {
    TextButton(
        onClick = { showLeaveConfirm.value = false },
        content = { Text("انصراف") },
    )
}
