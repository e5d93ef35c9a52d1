package ir.ixtanex.android.ui.screens.chat

private object EmptyChecklistActionB : () -> Unit {
    /**
     * Empty callback; calling it has no effect on any state.
     */
    override fun invoke() {}
}
