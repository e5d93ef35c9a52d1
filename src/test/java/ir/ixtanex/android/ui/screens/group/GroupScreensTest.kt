/*
 * Drives the group screens through Compose UI tests under Robolectric, logged in as alice, and
 * checks each result in the stub server's state (st) rather than only on screen. The StartRun
 * block seeds four users, a private chat between alice and dan, a group Team that alice owns with
 * bob in it, and two groups of bob's with usernames, one public and one not. Each test navigates
 * with the activity's nav controller and taps the Persian labels. It then polls st under its lock
 * until the expected change shows up, because the app's requests finish asynchronously.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.ClipboardManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import ir.ixtanex.android.ui.navigation.Route
import ir.ixtanex.stub.Chat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 19–22 as the owner alice runs them against the stub server. */
// Narrower than the suite's w411dp: wider windows make a text field in a dialog lay out forever
// under Robolectric (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class GroupScreensTest {
    /**
     * These ids stay 0 until the StartRun block runs and assigns them, so tests read them only
     * after setup.
     */
    private var alice = 0L
    private var bob = 0L
    private var carol = 0L
    private var dan = 0L
    private var team = 0L
    /**
     * Hidden is not public but has a username, so its preview offers a join request, while
     * openteam is public and can be joined at once.
     */
    private val run = StartRun {
        alice = addUser("alice", "alice123", "Alice")
        bob = addUser("bob", "bob12345", "Bob")
        carol = addUser("carol", "carol123", "Carol")
        dan = addUser("dan", "dan12345", "Dan")
        pv(alice, dan)
        team = addGroup(alice, "Team", listOf(bob))
        addGroup(bob, "Open", public = true, username = "openteam")
        addGroup(bob, "Hidden", username = "hiddenteam")
    }.loggedInAs("alice", "alice123")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /**
     * Every read or write of st in this class goes through synchronized(st), the same lock that
     * chat() and waitFor take.
     */
    private val st get() = run.server.st
    private fun chat(id: Long): Chat? = synchronized(st) { st.chats[id] }
    /**
     * Runs cond under the st lock on each poll and fails after 10 seconds. The lock is held while
     * cond runs, so cond should only read state.
     */
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(10_000) { synchronized(st) { cond() } }
    /**
     * Navigating before the activity sets navControllerRef would fail on the !!, so open waits for
     * it first and then navigates on the UI thread.
     */
    private fun open(route: String) {
        compose.waitUntil(10_000) { compose.activity.navControllerRef != null }
        compose.runOnUiThread { compose.activity.navControllerRef!!.navigate(route) }
    }
    /**
     * Matches only nodes inside a dialog, so a label that also shows on the screen behind it (such
     * as حذف گروه, the button and its confirm) resolves to the dialog's copy.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Waits for the text first, since onNodeWithText fails at once when the node has not been
     * composed yet.
     */
    private fun tap(text: String) { compose.waitForText(text); compose.onNodeWithText(text).performClick() }

    @Test
    fun createGroupRefusesEmptyAndCutsLongNames() {
        compose.waitForText("گفتگوها")
        compose.onNodeWithContentDescription("بیشتر").performClick()
        compose.onNodeWithText("گروه یا کانال جدید").performClick()
        compose.waitForText("ساخت گروه")
        // The create button stays disabled while the name is empty.
        compose.onNodeWithText("ساخت").assertIsNotEnabled()
        // 35 characters are typed but the field keeps 30. The counter shows 30/30 and the next
        // line finds exactly thirty x's to replace.
        compose.onNodeWithText("نام گروه").performTextInput("x".repeat(35))
        compose.onNodeWithText("30/30").assertExists()
        compose.onNodeWithText("x".repeat(30)).performTextReplacement("Friends")
        compose.onNodeWithText("ساخت").performClick()
        // Succeeds once a group named Friends exists with alice in it at role 2, the role its
        // creator gets.
        waitFor { st.chats.values.any { it.name == "Friends" && it.members[alice]?.role == 2 } }
        compose.waitForText("گفتگوها")
    }

    @Test
    fun previewRequestsPrivateAndJoinsPublic() {
        open(Route.GroupPreview.go("hiddenteam"))
        compose.waitForText("@hiddenteam")
        compose.onNodeWithText("درخواست عضویت").performClick()
        compose.waitForText("درخواست عضویت ارسال شد")
        // Request values are pairs whose first element is the requesting user's id, so this checks
        // that alice's request reached Hidden.
        waitFor { st.chats.values.single { it.name == "Hidden" }.requests.values.any { it.first == alice } }
        open(Route.GroupPreview.go("openteam"))
        compose.waitForText("عضویت در گروه")
        compose.onNodeWithText("عضویت در گروه").performClick()
        waitFor { alice in st.chats.values.single { it.name == "Open" }.members }
        // Joining a public group leaves the app on the chat route.
        compose.waitUntil(10_000) { compose.activity.navControllerRef?.currentBackStackEntry?.destination?.route == Route.Chat.path }
    }

    @Test
    fun infoApprovesRequestsInvitesAndManagesAMember() {
        // Injects carol's join request straight into the server state, keyed by a fresh st.next()
        // id and paired with a timestamp, so there is exactly one request to approve.
        synchronized(st) { chat(team)!!.requests[st.next()] = carol to "2026-01-01 10:00:00" }
        open(Route.GroupInfo.go(team))
        compose.waitForText("Bob")
        compose.onNodeWithText("درخواست عضویت").performClick()
        compose.waitForText("carol")
        compose.onNodeWithText("تأیید").performClick()
        waitFor { carol in chat(team)!!.members }
        // The requests and invite dialogs stay open after their action, so each is closed before
        // the next step.
        inDialog("بستن").performClick()
        compose.onNodeWithText("دعوت کاربران").performClick()
        compose.waitForText("Dan")
        compose.onNodeWithText("Dan").performClick()
        waitFor { dan in chat(team)!!.members }
        inDialog("بستن").performClick()

        // Opens Bob's actions and taps one, once the dialog shows it.
        fun act(label: String) {
            // Excludes dialog nodes so only Bob's row on the info screen is clicked.
            val row = hasText("Bob") and !hasAnyAncestor(isDialog())
            // The previous action's dialog can still be on screen, so act first waits until no
            // dialog node is left.
            compose.waitUntil(10_000) { compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes().isEmpty() }
            compose.onNode(row).performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
            inDialog(label).performClick()
        }
        val bobIn = { chat(team)!!.members[bob] }
        // Promotion comes first, so the later mute, tag and kick are done by the owner on a
        // moderator. Each waitFor confirms the server changed before the next act.
        act("ارتقا به ناظم"); waitFor { bobIn()?.role == 1 }
        act("سکوت"); waitFor { bobIn()?.mutedUntil != null }
        act("لغو سکوت"); waitFor { bobIn()?.mutedUntil == null }
        act("تعیین تگ")
        inDialog("نام تگ").performTextInput("VIP")
        // The tag color is picked by its content description, its hex value, which the check below
        // expects as the stored color.
        compose.onNodeWithContentDescription("#E53935").performClick()
        inDialog("ثبت").performClick()
        waitFor { bobIn()?.tag?.run { name == "VIP" && color == "#E53935" } == true }
        compose.waitForText("VIP")
        act("اخراج"); waitFor { bobIn() == null }
    }

    @Test
    fun privateChatInfoBlocksUnblocksAndDeletes() {
        // Setup creates exactly one private chat (alice and dan); single fails if there are more.
        val pv = synchronized(st) { st.chats.values.single { it.pv }.id }
        open(Route.GroupInfo.go(pv))
        compose.waitForText("اطلاعات کاربر")
        // Taps a menu item, then waits for the request to end (the menu closes).
        fun menu(item: String) {
            compose.onNodeWithContentDescription("منوی گفت‌وگو").performClick()
            compose.onNodeWithText(item).performClick()
            // The item's text disappearing means the menu has closed, so the request is over
            // before the server state is checked.
            compose.waitForText(item, gone = true)
        }
        menu("مسدود کردن")
        waitFor { dan in st.users[alice]!!.blocks }
        menu("رفع مسدودیت")
        waitFor { dan !in st.users[alice]!!.blocks }
        compose.onNodeWithContentDescription("منوی گفت‌وگو").performClick()
        compose.onNodeWithText("حذف گفت‌وگو").performClick()
        inDialog("حذف").performClick()
        waitFor { chat(pv) == null }
    }

    @Test
    fun settingsRenameUsernamePublicInviteLinkAndDelete() {
        open(Route.GroupSettings.go(team))
        compose.waitForText("ایجاد")
        compose.onNodeWithContentDescription("تغییر نام").performClick()
        // The rename field is found by its prefilled current name and cleared.
        inDialog("Team").performTextReplacement("")
        inDialog("نام جدید").performTextInput("y".repeat(31))
        // A 31-character name keeps the confirm button disabled.
        inDialog("تایید").assertIsNotEnabled()
        inDialog("نام جدید").performTextInput("Crew")
        inDialog("تایید").performClick()
        waitFor { chat(team)!!.name == "Crew" }

        tap("تبدیل به گروه عمومی")
        waitFor { chat(team)!!.public }
        // The username is set while the group is public, then the group is turned private again.
        tap("ثبت نام کاربری (آیدی)")
        inDialog("نام کاربری").performTextInput("crewteam")
        inDialog("تایید").performClick()
        waitFor { chat(team)!!.username == "crewteam" }
        tap("تبدیل به گروه خصوصی")
        waitFor { !chat(team)!!.public }

        tap("ایجاد")
        waitFor { chat(team)!!.invite != null }
        // The link expected on screen is built from the server's base URL and the invite token
        // stored in state.
        val link = "${run.baseUrl}join.php?token=${chat(team)!!.invite}"
        compose.waitForText(link)
        tap("کپی")
        // Reads the text of the first item of the primary clip from the system clipboard after the
        // copy tap.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(link, clip)
        // carol joins with the copied link's token, then alice is back.
        runBlocking {
            // A separate repository on the same context joins as carol. joinByToken must return
            // Team's id, and alice is then logged in again before the UI continues.
            val repo = IxtanexRepository(run.context)
            repo.login("carol", "carol123", false)
            assertEquals(team, repo.joinByToken(clip.substringAfter("token=")))
            repo.login("alice", "alice123", false)
        }
        waitFor { carol in chat(team)!!.members }
        tap("حذف")
        // Removing the link clears the stored token, and the screen falls back to its no-link
        // text.
        waitFor { chat(team)!!.invite == null }
        compose.waitForText("هنوز لینکی ساخته نشده")

        tap("حذف گروه")
        // The confirm button has the same label as the settings row, so it is picked inside the
        // dialog.
        inDialog("حذف گروه").performClick()
        waitFor { chat(team) == null }
    }
}
