/*
 * Composable counter showing the draft name length against a 30-character limit.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NameCounterText(
    private val nameDraft: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A 12-character draft shows 12/30; the limit matches NameChangeHandler's take(30).
        Text(
            text = "${nameDraft.value.length}/30",
        )
    }
}
