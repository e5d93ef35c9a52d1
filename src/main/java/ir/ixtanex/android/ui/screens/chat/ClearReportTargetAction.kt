/*
 * Callable that drops the current report target by setting reportTargetId to null.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

internal class ClearReportTargetAction(
  private val reportTargetId: MutableState<Long?>,
) : () -> Unit {
  override operator fun invoke() {
    reportTargetId.value = null
  }
}
