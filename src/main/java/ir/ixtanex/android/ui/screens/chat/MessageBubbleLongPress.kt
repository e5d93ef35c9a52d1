package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Long-press handler: haptic feedback, then opens the message menu. */
@Stable
internal class MessageBubbleLongPress(
    private val sysHaptic: HapticFeedback,
    private val sysMenu: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Haptic feedback runs first, then the menu flag is set. The menu shows on the next
     * recomposition.
     */
    override fun invoke() {
        sysHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
        sysMenu.value = true
    }
}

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
