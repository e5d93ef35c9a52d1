/*
 * Shared empty callback for places that need a handler but do nothing.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.Stable

/** No-op callback. */
@Stable
internal object MessageBubbleNoOp : () -> Unit {
    override fun invoke() {}
}
