package ir.ixtanex.android.ui.screens.group

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import ir.ixtanex.android.ui.navigation.Route
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The role rules behind the member actions, as the moderator mo sees them: the owner and other
 * moderators are out of reach, a plain member can be kicked, muted and tagged but only the owner
 * promotes; a moderator leaves the group from its settings.
 */
// Narrower than the suite's w411dp: wider windows make a text field in a dialog lay out forever
// under Robolectric (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class GroupRolesTest {
    private var mo = 0L
    private var team = 0L
    private val run = StartRun {
        val alice = addUser("alice", "alice123", "Alice")
        mo = addUser("mo", "mo123456", "Mo")
        val mia = addUser("mia", "mia12345", "Mia")
        val bob = addUser("bob", "bob12345", "Bob")
        team = addGroup(alice, "Team", listOf(mo, mia, bob))
        synchronized(this.st) { this.st.chats[team]!!.members.filterKeys { it == mo || it == mia }.values.forEach { it.role = 1 } }
    }.loggedInAs("mo", "mo123456")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    private val st get() = run.server.st
    private fun inDialog(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size

    @Test
    fun moderatorReachesPlainMembersOnlyAndLeaves() {
        compose.waitUntil(10_000) { compose.activity.navControllerRef != null }
        compose.runOnUiThread { compose.activity.navControllerRef!!.navigate(Route.GroupInfo.go(team)) }
        compose.waitForText("Bob")
        // The owner's and another moderator's rows open nothing.
        for (name in listOf("Alice", "Mia")) {
            compose.onNodeWithText(name).performClick()
            compose.waitForIdle()
            check(inDialog("اخراج") == 0) { "$name's actions opened" }
        }
        compose.onNodeWithText("Bob").performClick()
        compose.waitUntil(10_000) { inDialog("اخراج") == 1 }
        check(inDialog("سکوت") == 1 && inDialog("تعیین تگ") == 1 && inDialog("ارتقا به ناظم") == 0)
        compose.onNode(hasText("بستن") and hasAnyAncestor(isDialog())).performClick()

        compose.onNodeWithText("تنظیمات گروه").performClick()
        compose.waitForText("ترک گروه")
        compose.onNodeWithText("ترک گروه").performClick()
        compose.onNode(hasText("ترک گروه") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(10_000) { synchronized(st) { mo !in st.chats[team]!!.members } }
    }
}
