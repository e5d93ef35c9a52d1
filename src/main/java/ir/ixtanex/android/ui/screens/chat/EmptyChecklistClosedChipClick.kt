/*
 * Click handler that does nothing when it is invoked.
 */
package ir.ixtanex.android.ui.screens.chat

private object EmptyChecklistClosedChipClick : () -> Unit {
    override fun invoke() {}
}
