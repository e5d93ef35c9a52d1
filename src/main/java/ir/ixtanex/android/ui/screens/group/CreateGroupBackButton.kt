/*
 * Renders an icon button with a forward-pointing arrow as the back control, and pressing it only
 * invokes onDone.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CreateGroupBackButton(onDone: () -> Unit) { IconButton(onDone) { Icon(Icons.Default.ArrowForward, "بازگشت") } }
