/*
 * Shows a one-based item label, so index 0 reads as item 1.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ChecklistItemLabel(
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Text("آیتم ${index + 1}") }
}
