/*
 * Wraps onBack as a no-argument function object that forwards each call.
 */
package ir.ixtanex.android.ui.screens.chat

internal class ChatScreenBackAction(
  private val onBack: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onBack()
  }
}
