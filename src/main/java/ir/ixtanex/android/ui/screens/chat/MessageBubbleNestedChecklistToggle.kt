/*
 * Wraps an optional nested toggle callback; when it is null, taps are ignored.
 */
package ir.ixtanex.android.ui.screens.chat

internal fun MessageBubbleNestedChecklistToggle(onChecklistToggle: ((Long) -> Unit)?): (Long) -> Unit =
    { id: Long -> onChecklistToggle?.invoke(id) }
