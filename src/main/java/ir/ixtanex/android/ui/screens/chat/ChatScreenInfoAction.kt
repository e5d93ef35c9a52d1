/*
 * Wraps onInfo as a no-argument function object forwarding each call.
 */
package ir.ixtanex.android.ui.screens.chat

internal class ChatScreenInfoAction(
  private val onInfo: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    onInfo()
  }
}
