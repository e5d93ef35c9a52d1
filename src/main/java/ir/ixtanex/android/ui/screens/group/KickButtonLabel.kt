/*
 * Provides a single Text label for a button's RowScope content slot.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val KickButtonLabel: @Composable RowScope.() -> Unit = { Text("اخراج") }
