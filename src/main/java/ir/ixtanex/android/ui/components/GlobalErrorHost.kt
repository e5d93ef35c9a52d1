package ir.ixtanex.android.ui.components

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.screens.chat.ErrorReportDialog
import ir.ixtanex.android.ui.screens.chat.ErrorReportState
import ir.ixtanex.android.utils.GlobalCrashHandler
import ir.ixtanex.android.utils.GlobalErrorBus
import kotlinx.coroutines.launch

/**
 * A small host composable that:
 *  - collects [GlobalErrorBus] events,
 *  - reads any pending uncaught crash left by GlobalCrashHandler from the previous run,
 * and shows a Persian "report error" dialog that lets the user send the
 * error to support.
 */
@Composable
fun GlobalErrorHost(repo: IxtanexRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<ErrorReportState?>(null) }
    var lastMessage by remember { mutableStateOf<String?>(null) }
    var lastShownAt by remember { mutableStateOf(0L) }

    // Show anything the previous crash left behind (process killed by the crash).
    LaunchedEffect(Unit) {
        val pending = GlobalCrashHandler.takePending(context)
        if (pending != null) {
            // A blank message adds only the fixed notice. The crash is reported as the bus's events
            // are, so the code shown is the server's; the local code stands in when that fails.
            val (code, msg) = pending
            state = ErrorReportState(
                message = "برنامه در اجرای قبلی با خطا متوقف شد." + (if (msg.isNotBlank()) "\n" + msg else ""),
                publicCode = repo.reportClientError("crash", msg) ?: code
            )
        }
    }

    LaunchedEffect(Unit) {
        GlobalErrorBus.events.collect { ev ->
            // Only crash and app errors are shown to the user.
            val shouldShow = ev.type == "crash" || ev.type == "app"
            if (!shouldShow) return@collect
            val now = System.currentTimeMillis()
            // Same message within 15 s of the last shown dialog counts as a duplicate. For
            // example, shown at 0 s, a repeat at 10 s is skipped and one at 20 s is shown.
            val isDuplicate = ev.message == lastMessage && (now - lastShownAt) < 15_000
            // Updated before the open-dialog check, so events that arrive while a dialog is
            // showing still set the message used for duplicate checks.
            lastMessage = ev.message
            // Don't stack dialogs.
            if (state != null) return@collect
            if (isDuplicate) return@collect
            // Only set when a dialog is actually shown, so skipped events never extend the 15 s
            // window.
            lastShownAt = now

            // A failed report becomes null, and the event's own fallbackCode is shown instead.
            val code = try {
                repo.reportClientError(
                    ev.type,
                    ev.message,
                    ev.action,
                    ev.groupId,
                    ev.stack,
                    ev.route,
                    ev.context
                )
            } catch (_: Exception) {
                null
            }

            val friendly = when (ev.type) {
                "crash" -> "متأسفانه خطایی رخ داد."
                "network" -> "متأسفانه خطایی رخ داد.\nارتباط با سرور برقرار نشد."
                "http" -> "متأسفانه خطایی رخ داد.\nسرور پاسخ نامعتبر داد."
                else -> "متأسفانه خطایی رخ داد.\n${ev.message}"
            }
            state = ErrorReportState(
                message = friendly,
                publicCode = code ?: ev.fallbackCode
            )
        }
    }

    state?.let { st ->
        ErrorReportDialog(
            state = st,
            onReport = { inputCode ->
                state = st.copy(reporting = true)
                scope.launch {
                    val res = try {
                        repo.sendSupportReport(inputCode)
                    } catch (_: Exception) {
                        null
                    }
                    // A null result from an exception takes the failure branch, which resets
                    // reporting and shows a toast.
                    if (res?.first == true) {
                        // Built from the state captured at submit time, so the dialog keeps its
                        // message and code.
                        state = st.copy(
                            reporting = false,
                            confirmation = res.third + "\nکد پیگیری: " + res.second + "\nنتیجهٔ بررسی از طریق ایمیل به شما اطلاع داده خواهد شد."
                        )
                    } else {
                        state = st.copy(reporting = false)
                        Toast.makeText(context, "خطا در ثبت گزارش", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onDismiss = { state = null },
            onViewReports = {
                // Opens the web error report page.
                try {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("${serverBase()}error_reports.php")
                    )
                    // Needed when the context is not an Activity; launch failures, such as no
                    // browser, are ignored.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } catch (_: Exception) {}
            }
        )
    }
}
