/*
 * Renders the confirm action of the leave dialog. A tap first hides the dialog, then launches a
 * coroutine on the caller's scope. That coroutine deletes the group when isOwner is true and
 * otherwise leaves it. Success shows a short toast and calls onBack; failure shows an error toast
 * and keeps the user on the screen.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LeaveGroupButton(
    scope: CoroutineScope,
    showLeaveConfirm: MutableState<Boolean>,
    repo: IxtanexRepository,
    groupId: Long,
    ctx: Context,
    onBack: () -> Unit,
    isOwner: MutableState<Boolean>,
) {
    Button(
        onClick = {
            showLeaveConfirm.value = false
            scope.launch {
                val success = if (isOwner.value) repo.deleteGroup(groupId) else repo.leaveGroup(groupId)
                if (success) {
                    Toast.makeText(ctx, "انجام شد", Toast.LENGTH_SHORT).show()
                    onBack()
                } else Toast.makeText(ctx, "خطا", Toast.LENGTH_SHORT).show()
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        // The label and the click both read isOwner, so the text matches the action that runs.
        Text(if (isOwner.value) "حذف" else "خروج")
    }
}
