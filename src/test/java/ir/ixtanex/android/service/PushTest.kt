package ir.ixtanex.android.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The push service as the host runs it (Robolectric's service controller delivers tokens and messages) while the app is open at Home. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private var demo = 0L
    private var sara = 0L
    private var saraChat = 0L
    private var team = 0L
    private val run = StartRun {
        demo = addUser("demo", "demo1234", "کاربر نمونه")
        sara = addUser("sara", "x", "سارا")
        saraChat = pv(demo, sara)
        team = addGroup(sara, "تیم", listOf(demo))
        send(team, sara, "سلام تیم")
    }.prefs {
        // Before the login: a token that comes while logged out is kept as pending.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("token-0")
        while (app.getSharedPreferences("fcm", 0).getString("pending_token", null) == null) Thread.sleep(20)
    }.loggedInAs("demo", "demo1234")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }
    private val shown get() = shadowOf(run.context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        fcm.onMessageReceived(RemoteMessage.Builder("ixtanex@push").setData(mapOf(*data)).build())

    /** The pending token is sent when the app starts with a session; a new token is sent at once. */
    @Test
    fun tokensReachTheServer() {
        fun sent(token: String) = synchronized(run.server.st) { token in run.server.st.users[demo]!!.tokens }
        compose.waitUntil(10_000) { sent("token-0") }
        fcm.onNewToken("token-1")
        compose.waitUntil(10_000) { sent("token-1") }
    }

    /** A message for another chat is notified under that chat's name; one for the chat on screen is not. */
    @Test
    fun pushedMessageNotifiesExceptForTheOpenChat() {
        NotificationHelper.setOpenChat(run.context, saraChat) // as the chat screen does while it shows the chat
        push("type" to "message", "group_id" to "$saraChat", "sender" to "سارا", "sender_id" to "$sara", "chat_kind" to "pv", "preview" to "در گفتگوی باز")
        push("type" to "message", "group_id" to "$team", "sender" to "سارا", "sender_id" to "$sara", "chat_kind" to "group", "chat_name" to "تیم", "preview" to "جلسه ساعت ۵")
        val n = shown.single()
        assertEquals("تیم" to "سارا: جلسه ساعت ۵", n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun pushedCallRingsUntilItsCancel() {
        push("type" to "call", "group_id" to "$saraChat", "call_id" to "41", "call_type" to "video", "caller" to "سارا")
        val n = shown.single()
        assertEquals(Notification.CATEGORY_CALL to "سارا", n.category to n.extras.getString(Notification.EXTRA_TITLE))
        push("type" to "call_cancelled", "group_id" to "$saraChat", "call_id" to "41")
        assertTrue(shown.isEmpty())
    }
}
