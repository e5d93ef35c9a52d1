package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/** Caps the tag name input at 32 characters before updating state. */
internal class MemberTagNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Over-length input is ignored entirely, so pasting 40 characters keeps the old name.
        if (value.length <= 32) name.value = value
    }
}
