package ir.ixtanex.android.ui.screens.call

// Callback that ignores the string it receives.
internal object OutgoingFlowNoOp : (String) -> Unit {
    /**
     * A single shared instance serves every caller that needs a no-op callback.
     */
    override fun invoke(it: String) {}
}
