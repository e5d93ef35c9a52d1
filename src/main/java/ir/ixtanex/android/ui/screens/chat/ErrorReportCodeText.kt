/*
 * Draws a code string as a composable lambda object in the theme's medium body style.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ErrorReportCodeText(
    private val code: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text gets 8 dp of padding on the left and right and 2 dp above and below.
        Text(
            code,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
