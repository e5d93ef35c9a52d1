package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NameCounterText(
    private val nameDraft: androidx.compose.runtime.MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Counts UTF-16 chars, the same unit that take(30) in NameChangeHandler cuts on.
        Text(
            text = "${nameDraft.value.length}/30",
        )
    }
}
