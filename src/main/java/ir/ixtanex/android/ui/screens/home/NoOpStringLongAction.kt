package ir.ixtanex.android.ui.screens.home

// Default callback that ignores its arguments.
internal object NoOpStringLongAction : (String, Long) -> Unit {
    /**
     * Does nothing with either argument, so it fits any required handler.
     */
    override fun invoke(first: String, second: Long) {
    }
}
