/*
 * Fills the submit button from the report state, showing a small spinner while a report is in
 * progress and the submit text otherwise.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ErrorReportSubmitButtonContent(
    private val state: ErrorReportState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The spinner is 16 dp with a 2 dp stroke, and the text is not shown at the same time.
        if (state.reporting) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("ارسال گزارش خطا")
        }
    }
}
