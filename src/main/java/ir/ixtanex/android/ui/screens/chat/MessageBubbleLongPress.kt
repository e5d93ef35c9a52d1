/*
 * Provides two long-press handlers that give haptic feedback and open the message menu through
 * showMenu. The system-message class does only that. The function variant also runs an optional
 * callback in between, which is skipped when it is null.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Long-press handler of a system message: haptic feedback, then opens the message menu. */
@Stable
internal class SystemMessageLongPress(
    private val haptic: HapticFeedback,
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        showMenu.value = true
    }
}

/**
 * Each call returns a new lambda.
 */
internal fun MessageBubbleLongPress(
    haptic: HapticFeedback,
    showMenu: MutableState<Boolean>,
    onLongPress: (() -> Unit)?
) = {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onLongPress?.invoke()
    showMenu.value = true
}
