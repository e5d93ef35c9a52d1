/*
 * Wraps an optional toggle callback; while it is null, toggles do nothing.
 */
package ir.ixtanex.android.ui.screens.chat

internal fun MessageBubbleChecklistToggle(onChecklistToggle: ((Long) -> Unit)?): (Long) -> Unit =
    { id: Long -> onChecklistToggle?.invoke(id) }
