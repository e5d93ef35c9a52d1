package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/**
 * Closes the PV menu and opens the PV-chat deletion confirmation dialog.
 */


private fun GroupInfoShowDeleteConfirm(showPvMenu: MutableState<Boolean>, showDeleteConfirm: MutableState<Boolean>) {
    // Unlike GroupInfoClosePvMenu, this closes the menu even while a block request runs.
    showPvMenu.value = false; showDeleteConfirm.value = true
}
