package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Shows the menu label for blocking or unblocking the PV contact.
 */


@Composable
private fun GroupInfoBlockLabel(blockedByMe: MutableState<Boolean>) {
    // The label follows blockedByMe, which changes only after the repository returns a result.
    Text(if (blockedByMe.value) "رفع بلاک" else "بلاک کردن")
}
