/*
 * Picks the PV menu's block item icon from two shared states: a small spinner while blockBusy is
 * true, otherwise an icon reflecting blockedByMe.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the appropriate block, unblock, or progress indicator for the PV menu.
 */


@Composable
private fun GroupInfoBlockIcon(blockBusy: MutableState<Boolean>, blockedByMe: MutableState<Boolean>) {
    // Busy is checked first, so the spinner shows even when blocked. Once idle, a blocked contact
    // gets an unlock icon in primary color, and an unblocked one gets a block icon in error color.
    if (blockBusy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Icon(if (blockedByMe.value) Icons.Default.LockOpen else Icons.Default.Block, null, tint = if (blockedByMe.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
}
