package ir.ixtanex.android.ui.screens.chat

private object EmptyChecklistActionC : () -> Unit {
    /**
     * Does nothing when invoked; no state is read or changed.
     */
    override fun invoke() {}
}
