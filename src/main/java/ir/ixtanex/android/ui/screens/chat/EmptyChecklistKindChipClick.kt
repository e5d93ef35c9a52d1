/*
 * Click handler with an empty body, so invoking it has no effect.
 */
package ir.ixtanex.android.ui.screens.chat

private object EmptyChecklistKindChipClick : () -> Unit {
    override fun invoke() {}
}
