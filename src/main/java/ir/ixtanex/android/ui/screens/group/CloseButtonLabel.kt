/*
 * Supplies a one-word text label as button content inside a RowScope.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CloseButtonLabel: @Composable RowScope.() -> Unit = { Text("بستن") }
