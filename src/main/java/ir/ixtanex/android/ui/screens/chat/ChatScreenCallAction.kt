/*
 * Starts a call by passing the fixed kind "voice" to onCall.
 */
package ir.ixtanex.android.ui.screens.chat

internal class ChatScreenCallAction(
  private val onCall: (String) -> Unit,
) : () -> Unit {
  override fun invoke() {
    onCall("voice")
  }
}
