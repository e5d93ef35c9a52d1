/*
 * Starts MainActivity by hand on the Login screen and delivers a text share through onNewIntent
 * while the app is running. After logging in, the share screen must open with the shared text. The
 * compose rule starts no activity itself, so the test builds the activity, drives it and destroys
 * it.
 */
package ir.ixtanex.android.ui

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import ir.ixtanex.android.MainActivity
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.logIn
import ir.ixtanex.android.waitForText
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A share that reaches the running app (onNewIntent) while it shows Login waits for the login, then opens. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShareNewIntentTest {
    /**
     * Only the user and group are seeded, with no loggedInAs, so the app starts on Login.
     */
    private val run = StartRun { addGroup(addUser("alice", "secret-1"), "Team") }
    /**
     * This empty compose rule attaches to whatever activity is running; the activity is built at
     * the start of the test.
     */
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule val rules = run.around(compose)

    @Test
    fun shareArrivingAtLoginOpensAfterLogin() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("ورود به حساب کاربری")
        // newIntent runs on the UI thread, as a share reaching a running activity would.
        compose.runOnUiThread { app.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a link")) }
        compose.logIn("alice", "secret-1")
        compose.waitForText("Team")
        compose.onNodeWithText("اشتراک‌گذاری با چاپار").assertExists()
        compose.onNodeWithText("a link").assertExists()
        // The activity was built by hand, so the test moves it through pause, stop and destroy
        // itself.
        compose.runOnUiThread { app.pause().stop().destroy() }
    }
}
