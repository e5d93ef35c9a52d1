/*
 * Composable screen title that combines a fixed prefix with one of two fixed words chosen by the
 * isChannel state.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ScreenTitleText(
    private val isChannel: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A true isChannel selects the first word and false selects the second.
        val kind = if (isChannel.value) "\u06a9\u0627\u0646\u0627\u0644" else "\u06af\u0631\u0648\u0647"
        Text(
            text = "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a $kind",
        )
    }
}
