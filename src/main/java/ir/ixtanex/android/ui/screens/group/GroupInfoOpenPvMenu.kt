package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/**
 * Opens the PV options menu.
 */


private fun GroupInfoOpenPvMenu(showPvMenu: MutableState<Boolean>) {
    // Closing goes through GroupInfoClosePvMenu, which is guarded by blockBusy.
    showPvMenu.value = true
}
