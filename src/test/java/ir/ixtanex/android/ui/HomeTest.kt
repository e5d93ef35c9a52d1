/*
 * Starts the app logged in as ali, with two messages from sara in their private chat and reza as a
 * user who has no chat yet. The tests then check Home's chat list and its user search. The first
 * test sends a message while the activity is stopped and then resumes it. The second follows a
 * search result's tap to the chat route and compares its groupId with the stub's pv id.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import ir.ixtanex.android.ui.navigation.Route
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private var ali = 0L
    private var sara = 0L
    private var reza = 0L
    private var chat = 0L
    private val run = StartRun {
        ali = addUser("ali", "pass1234", "علی")
        sara = addUser("sara", "x", "سارا")
        reza = addUser("reza", "x", "رضا")
        chat = pv(ali, sara)
        send(chat, sara, "سلام علی")
        send(chat, sara, "کجایی؟")
    }.loggedInAs("ali", "pass1234")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** A saved session starts at Home; the list shows the last message and unread count, and is fetched again on resume. */
    @Test
    fun chatListShowsUnreadAndRefreshesOnResume() {
        compose.waitForText("کجایی؟")
        compose.onNodeWithText("سارا").assertExists()
        // "2" is the unread count of sara's two seeded messages.
        compose.onNodeWithText("2").assertExists()

        run.server.send(chat, sara, "هنوز اینجایی؟")
        // Stopping the activity and resuming it must refetch the list, so the message sent
        // meanwhile shows with the count now at 3.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("هنوز اینجایی؟")
        compose.onNodeWithText("3").assertExists()
    }

    /** The search field finds a user on the server; tapping them opens the private chat with them. */
    @Test
    fun searchFindsAUserAndOpensTheirPrivateChat() {
        compose.waitForText("کجایی؟")
        // "rez" is a partial query; the matching user is shown as "@reza".
        compose.onNodeWithText("جستجو").performTextInput("rez")
        compose.waitForText("@reza")
        compose.onNodeWithText("@reza").performClick()
        compose.waitUntil(10_000) { compose.activity.navControllerRef?.currentDestination?.route == Route.Chat.path }
        val opened = compose.activity.navControllerRef!!.currentBackStackEntry!!.arguments!!.getLong("groupId")
        // The opened chat must be the stub's private chat between ali and reza.
        assertEquals(run.server.pv(ali, reza), opened)
    }
}
