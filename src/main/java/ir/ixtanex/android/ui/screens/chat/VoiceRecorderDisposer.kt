/*
 * Disposal result that cancels the voice recorder, swallowing any Exception thrown by cancel so
 * disposal still completes.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.DisposableEffectResult

class VoiceRecorderDisposer(
  private val voice: VoiceRecorder,
) : DisposableEffectResult {
  override fun dispose() {
    try {
      voice.cancel()
    } catch (_: Exception) {
    }
  }
}
