/*
 * Holds one fixed color and, when invoked, writes it into the color state that the save handler
 * later reads.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.runtime.MutableState

/** Selects the given color. */
internal class MemberTagColorSelect(
    private val selected: String,
    private val color: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        color.value = selected
    }
}
