/*
 * Shows the current name length against the 30-character cap set by CreateGroupNameChanged, for
 * example 12/30.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CreateGroupNameCounter(name: MutableState<String>) {                Text("${name.value.length}/30")
}
