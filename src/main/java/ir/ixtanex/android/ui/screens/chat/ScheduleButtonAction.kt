package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

/** Click action that opens the schedule sheet for the typed text. */
internal class ScheduleButtonAction(
    private val input: MutableState<String>,
    private val showSched: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only input never opens the schedule sheet. This only sets the flag
        // to true.
        if (!input.value.isBlank()) showSched.value = true
    }
}
