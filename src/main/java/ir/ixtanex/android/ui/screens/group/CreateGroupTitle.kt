/*
 * Shows the screen title, switching between create-channel and create-group wording whenever
 * isChannel changes.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CreateGroupTitle(isChannel: MutableState<Boolean>) {            Text(if (isChannel.value) "ساخت کانال" else "ساخت گروه")
}
