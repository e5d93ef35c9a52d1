/*
 * Runs onCancel only when sending is false, so cancel requests are ignored while a send is
 * underway.
 */
package ir.ixtanex.android.ui.screens.share

import androidx.compose.runtime.MutableState

internal class CancelIfNotSending(
    private val onCancel: () -> Unit,
    private val sending: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!sending.value) onCancel()
    }
}
