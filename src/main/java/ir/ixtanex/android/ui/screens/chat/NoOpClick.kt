package ir.ixtanex.android.ui.screens.chat

/**
 * A click handler that does nothing, shared as one single instance.
 */
internal object NoOpClick: Function0<Unit> {
    override operator fun invoke() {
    }
}
