/*
 * A composable lambda that emits nothing, leaving its slot visually empty.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.Composable

internal val EmptyDismissButton: @Composable () -> Unit = {}
