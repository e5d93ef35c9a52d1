/*
 * Submits a report for one message on the given scope and shows a toast with the outcome, as a
 * (reason, details) callback. The response's status picks between the success and error toasts. A
 * success flagged auto_deleted also removes the message from the shared messages list.
 */
package ir.ixtanex.android.ui.screens.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReportSubmitHandler(
  private val scope: CoroutineScope,
  private val repo: IxtanexRepository,
  private val messageId: Long,
  private val ctx: Context,
  private val messages: MutableState<List<Message>>,
  private val reportTargetId: MutableState<Long?>,
) : (String, String) -> Unit {
  override operator fun invoke(reason: String, details: String) {
    scope.launch {
      // Only send the message text along when it is not blank and not "C2:"-prefixed
      val content = messages.value.firstOrNull { it.id == messageId }?.content
        ?.takeIf { !it.isBlank() && !it.startsWith("C2:") }
      // A null response falls through to the error branch and shows the generic message.
      val res = repo.report(messageId, reason, details, content)
      if (res?.get("status")?.asString == "success") {
        if (res?.get("auto_deleted")?.asBoolean == true) {
          messages.value = messages.value.filter { it.id != messageId }
          Toast.makeText(
            ctx,
            "گزارش ثبت شد و پیام به دلیل گزارش\u200cهای متعدد حذف شد",
            Toast.LENGTH_LONG,
          ).show()
        } else {
          Toast.makeText(ctx, "گزارش شما ثبت شد. سپاسگزاریم", Toast.LENGTH_SHORT).show()
        }
      } else {
        val message = res?.get("message")?.asString
          ?: "خطا در ثبت گزارش"
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
      }
      // Runs on every outcome, so the report target is cleared even after a failure.
      reportTargetId.value = null
    }
  }
}
