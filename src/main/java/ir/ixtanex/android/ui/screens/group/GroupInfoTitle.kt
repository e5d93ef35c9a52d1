package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Top bar title: user info for PV chats, otherwise channel or group members.
 */


@Composable
internal fun GroupInfoTitle(isPv: Boolean, isChannel: MutableState<Boolean>) {
    // isPv is checked first, so a PV chat ignores isChannel entirely.
    Text(if (isPv) "اطلاعات کاربر" else if (isChannel.value) "اعضای کانال" else "اعضای گروه")
}
