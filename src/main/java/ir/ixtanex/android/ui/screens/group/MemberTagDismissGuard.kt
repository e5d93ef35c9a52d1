package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/** Refuses to dismiss the dialog while a save is in flight. */
internal class MemberTagDismissGuard(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A dismissal during a save is dropped, not queued for later.
        if (saving.value) return
        onDismiss()
    }
}
