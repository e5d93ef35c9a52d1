package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/**
 * Closes the PV options menu unless a block request is still in progress.
 */


private fun GroupInfoClosePvMenu(blockBusy: MutableState<Boolean>, showPvMenu: MutableState<Boolean>) {
    // Dismissal is ignored while busy, so the menu stays open until setBlocked returns.
    if (!blockBusy.value) showPvMenu.value = false
}
