/*
 * Chooses the dismiss button's text from the report state: one label once a confirmation exists,
 * another while it is null.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ErrorReportConfirmLabel(
    private val state: ErrorReportState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (state.confirmation != null) "بستن" else "لغو")
    }
}
