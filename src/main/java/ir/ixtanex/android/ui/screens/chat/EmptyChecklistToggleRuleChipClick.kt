/*
 * Click handler that ignores the click and changes no state.
 */
package ir.ixtanex.android.ui.screens.chat

private object EmptyChecklistToggleRuleChipClick : () -> Unit {
    override fun invoke() {}
}
