/*
 * Emits no UI, so whichever slot receives it stays blank.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.Composable

internal val JoinRequestsDismissButton: @Composable () -> Unit = { }
