package ir.ixtanex.android

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.messaging.RemoteMessage
import ir.ixtanex.android.service.FcmService
import ir.ixtanex.android.ui.navigation.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.test.StandardTestDispatcher

/** Links and notification taps reaching the open MainActivity (a singleTask activity gets them in onNewIntent). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private var demo = 0L
    private var sara = 0L
    private var reza = 0L
    private var team = 0L
    private var club = 0L
    private var secret = 0L
    private val run = StartRun {
        demo = addUser("demo", "demo1234", "کاربر نمونه")
        sara = addUser("sara", "x", "سارا")
        reza = addUser("reza", "x", "رضا")
        team = addGroup(sara, "تیم", listOf(demo))
        club = addGroup(sara, "باشگاه", public = true, username = "club")
        secret = addGroup(sara, "محرمانه")
        synchronized(st) { st.chats[secret]!!.invite = "invite123" } // as invite_link.php creates it
    }
    // The activity is driven by its controller, as ShareNewIntentTest does: a new intent arrives
    // through pause, onNewIntent and resume, and the test destroys it at its end.
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule val rules = run.around(compose)

    private lateinit var app: ActivityController<MainActivity>
    private val nav get() = app.get().navControllerRef!!

    private fun start() { app = Robolectric.buildActivity(MainActivity::class.java).setup(); compose.waitForText("ورود به حساب کاربری") }

    private fun open(intent: Intent) = compose.runOnUiThread { app.newIntent(intent) }

    private fun open(url: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    // The activity's coroutines (lifecycleScope) run on the main looper: it is run while waiting.
    private fun waitForScreen(route: String, vararg args: Pair<String, Any>) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        val e = nav.currentBackStackEntry
        e?.destination?.route == route && args.all { (k, v) -> e.arguments?.get(k) == v }
    }

    /** Each kind of link, and a tap on a call notification, opens its screen. */
    @Test
    fun eachLinkKindOpensItsTarget() {
        start()
        compose.logIn("demo", "demo1234")
        waitForScreen(Route.Home.path)
        open("ixtanex://join?token=invite123")
        waitForScreen(Route.Chat.path, "groupId" to secret)
        open("https://web.ixtanex.ir/start_pv?username=sara")
        waitForScreen(Route.Chat.path, "groupId" to run.server.pv(demo, sara))
        open("ixtanex://start_pv?user_id=$reza")
        waitForScreen(Route.Chat.path, "groupId" to run.server.pv(demo, reza))
        open("https://ixtanex.ir/chat?group_id=$team")
        waitForScreen(Route.Chat.path, "groupId" to team)
        open("https://web.ixtanex.ir/?username=club")
        waitForScreen(Route.GroupPreview.path, "username" to "club", "groupId" to club)
        open("ixtanex://group?group_id=$team") // a member's group preview opens the chat
        waitForScreen(Route.Chat.path, "groupId" to team)
        open("ixtanex://group?group_id=9999") // an unknown group is not found
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "گفتگو یافت نشد" }

        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        val saraChat = run.server.pv(demo, sara)
        fcm.onMessageReceived(RemoteMessage.Builder("ixtanex@push").setData(mapOf(
            "type" to "call", "group_id" to "$saraChat", "call_id" to "41", "call_type" to "audio", "caller" to "سارا")).build())
        val shown = shadowOf(run.context.getSystemService(NotificationManager::class.java))
        open(shadowOf(shown.allNotifications.single().contentIntent).savedIntent)
        waitForScreen(Route.Call.path, "groupId" to saraChat, "type" to "audio", "callId" to 41L)
        compose.waitUntil(10_000) { shown.allNotifications.isEmpty() }
        compose.runOnUiThread { app.pause().stop().destroy() }
    }

    /** Job 28: a notification tap that moves from one chat to another leaves the new chat the open one, so its messages are not notified. */
    @Test
    fun notificationTapFromAChatLeavesTheNewChatOpen() {
        shadowOf(run.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        compose.logIn("demo", "demo1234")
        waitForScreen(Route.Home.path)
        val notif = run.context.getSharedPreferences("ixtanex_notif", Context.MODE_PRIVATE)
        fun openChatIs(id: Long) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); notif.getLong("open_chat_id", -1) == id }
        open("ixtanex://chat?group_id=$team")
        openChatIs(team)
        val saraChat = run.server.pv(demo, sara)
        val fcm = Robolectric.buildService(FcmService::class.java).create().get()
        fun push(text: String) = fcm.onMessageReceived(RemoteMessage.Builder("ixtanex@push").setData(mapOf("type" to "message",
            "group_id" to "$saraChat", "sender" to "سارا", "sender_id" to "$sara", "chat_kind" to "pv", "preview" to text)).build())
        push("first")
        val manager = run.context.getSystemService(NotificationManager::class.java)!!
        val shown = shadowOf(manager)
        open(shadowOf(shown.allNotifications.single().contentIntent).savedIntent)
        openChatIs(saraChat)
        compose.mainClock.advanceTimeBy(2000) // the move's animation ends and the old chat leaves
        manager.cancelAll()
        push("second")
        assertTrue(shown.allNotifications.isEmpty())
        compose.runOnUiThread { app.pause().stop().destroy() }
    }

    /** A link opened while logged out is kept and followed once the user logs in. */
    @Test
    fun linkOpenedWhileLoggedOutOpensAfterLogin() {
        val url = "ixtanex://chat?group_id=$team"
        start()
        open(url)
        val kept = run.context.getSharedPreferences("deep_link", Context.MODE_PRIVATE)
        compose.waitUntil(10_000) { kept.getString("pending_url", null) == url }
        assertEquals(Route.Login.path, nav.currentDestination?.route)
        compose.logIn("demo", "demo1234")
        waitForScreen(Route.Chat.path, "groupId" to team)
        assertTrue(kept.getString("pending_url", null) == null)
        compose.runOnUiThread { app.pause().stop().destroy() }
    }
}
