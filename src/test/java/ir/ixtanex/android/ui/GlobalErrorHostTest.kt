package ir.ixtanex.android.ui

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.utils.GlobalCrashHandler
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalErrorHostTest {
    private val run = StartRun { addUser("demo", "demo1234", "کاربر نمونه") }
        .loggedInAs("demo", "demo1234")
        .prefs {
            // The previous run: a thread dies under the installed handler. Robolectric keeps the
            // handler's static state across tests, bound to an earlier test's application.
            GlobalCrashHandler::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
            Thread.setDefaultUncaughtExceptionHandler(null)
            GlobalCrashHandler.install(ApplicationProvider.getApplicationContext())
            Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        }
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    // The dialog's texts stand in its own window's unmerged tree.
    private fun waitForDialogText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** A crash left by the previous run is reported to the server and offered in the dialog; sending it files the support report. */
    @Test
    fun recordedCrashShowsTheDialogAndItsReportReachesTheServer() {
        waitForDialogText("IllegalStateException: boom")
        val code = synchronized(run.server.st) { run.server.st.errorReports.keys.single() }
        compose.onNodeWithText(code, useUnmergedTree = true).assertExists()
        compose.onNodeWithText("ثبت گزارش ابتدا", useUnmergedTree = true).performClick()
        waitForDialogText("demo@example.test")
    }
}
