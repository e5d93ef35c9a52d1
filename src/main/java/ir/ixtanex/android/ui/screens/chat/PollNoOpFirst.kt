package ir.ixtanex.android.ui.screens.chat

/**
 * Has no body; can fill any no-argument Unit callback slot.
 */
internal fun PollNoOpFirst() {}
