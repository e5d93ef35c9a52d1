package ir.ixtanex.android.ui.screens.chat

import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Order matters: haptic feedback first, then onLongPress, then the menu opens, even when
 * onLongPress is null.
 */
internal fun MessageBubbleLongPress(
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    showMenu: androidx.compose.runtime.MutableState<Boolean>,
    onLongPress: (() -> Unit)?
) = {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onLongPress?.invoke()
    showMenu.value = true
}
