/*
 * Shared singleton click action; invoking it does nothing at all.
 */
package ir.ixtanex.android.ui.screens.chat

internal object NoOpClick: () -> Unit {
    override operator fun invoke() {
    }
}
