/*
 * Starts a call by passing the fixed kind "video" to onCall.
 */
package ir.ixtanex.android.ui.screens.chat

internal class ChatScreenVideoCallAction(
  private val onCall: (String) -> Unit,
) : () -> Unit {
  override fun invoke() {
    onCall("video")
  }
}
