package ir.ixtanex.android.ui.screens.chat

/**
 * Click on the poll card's closed chip. The chip is only a label, so the click does nothing.
 */
internal fun pollClosedChipClick() {}
