/*
 * Shows the name field label, choosing the channel or group noun from isChannel and updating
 * whenever that flag changes.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CreateGroupNameLabel(isChannel: MutableState<Boolean>) {                Text("نام ${if (isChannel.value) "کانال" else "گروه"}")
}
