/*
 * Long-press action that plays long-press haptic feedback, runs the optional callback, then opens
 * the menu through showMenu.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class LongPressHandler(private val haptic: HapticFeedback, private val onLongPress: (() -> Unit)?, private val showMenu: MutableState<Boolean>): () -> Unit {
    override operator fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // A null onLongPress is skipped, and the menu still opens.
        onLongPress?.invoke()
        showMenu.value = true
    }
}
