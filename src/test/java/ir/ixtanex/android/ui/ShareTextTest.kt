/*
 * Starts the app logged out with a plain-text share intent, logs in and checks that the pending
 * share then opens the share screen. Choosing Team and sending must store exactly the shared text
 * as that chat's only message.
 */
package ir.ixtanex.android.ui

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.logIn
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text shared from another app while logged out: the share waits through login, then goes to the picked chat. */
@RunWith(RobolectricTestRunner::class)
class ShareTextTest {
    private var team = 0L
    /**
     * No loggedInAs here, so the share intent first meets the Login screen.
     */
    private val run = StartRun {
        val alice = addUser("alice", "secret-1")
        team = addGroup(alice, "Team")
    }
    private val compose = mainActivityRule(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared from the browser")
    )

    @get:Rule val rules = run.around(compose)

    @Test
    fun sharedTextWaitsThroughLoginAndIsSentToThePickedChat() {
        compose.logIn("alice", "secret-1")
        compose.waitForText("Team")
        // The share screen is shown with the chat list once the login completes.
        compose.onNodeWithText("اشتراک‌گذاری با چاپار").assertExists()

        compose.onNodeWithText("Team").performClick()
        compose.onNodeWithText("ارسال").performClick()
        // Sending closes the share screen; its title disappearing marks that point.
        compose.waitForText("اشتراک‌گذاری با چاپار", gone = true)
        // The list must hold exactly one entry: the shared text, once.
        assertEquals(listOf("shared from the browser"), synchronized(run.server.st) { run.server.st.chats.getValue(team).msgs.map { it.content } })
    }
}
