package ir.ixtanex.android.ui.screens.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.stub.BotReply
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/**
 * The chat screen as a user runs it: MainActivity logged in as demo against the stub server, the chat
 * opened from Home. The window is 320 dp wide: in wider Robolectric windows an AlertDialog holding a
 * text field never settles (its window keeps re-measuring), so the dialog tests would hang.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h640dp", shadows = [ChatScreenTest.Microphone::class])
class ChatScreenTest {
    private var demo = 0L
    private var sara = 0L
    private var pv = 0L
    private var team = 0L
    private var club = 0L
    private var bot = 0L
    private val run = StartRun {
        demo = addUser("demo", "demo1234", "Demo")
        sara = addUser("sara", "sara1234", "Sara")
        pv = pv(demo, sara)
        send(pv, sara, "hello demo")
        team = addGroup(demo, "Team", listOf(sara))
        send(team, sara, "team news")
        club = addGroup(sara, "Club")
        send(club, sara, "welcome to club")
        bot = addBot(
            "helper", mapOf("start" to "start", "link" to "a link"),
            mapOf(
                "/start" to BotReply("Welcome", inline = listOf(listOf(mapOf("text" to "Go", "callback_data" to "go"))),
                    keyboard = listOf(listOf("Yes", "No")), oneTime = true),
                "go" to BotReply("Went"), "Yes" to BotReply("You said yes"),
                "/link" to BotReply("Club link", inline = listOf(listOf(mapOf("text" to "Join", "url" to "https://web.messenger.example/join/clubtoken77")))),
            ),
        )
        pv(demo, bot)
        synchronized(st) { st.chats.getValue(club).invite = "clubtoken77" }
    }.loggedInAs("demo", "demo1234")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** The host's microphone: the recording file gets some bytes, as a device's recorder writes it. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        @Implementation
        override fun stop() {
            super.stop()
            File(outputPath).writeBytes(ByteArray(2048) { it.toByte() })
        }
    }

    // Waits advance the test clock, so the chat's poll and the effects' queued work go on.
    private fun until(what: String = "", cond: () -> Boolean) {
        repeat(300) { if (cond()) return; compose.mainClock.advanceTimeBy(100); Thread.sleep(10) }
        throw AssertionError("timed out: $what (last toast: ${ShadowToast.getTextOfLatestToast()})")
    }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = until(text) { shown(text) }
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text).onLast().performClick() }
    private fun tapIcon(desc: String) {
        until(desc) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc).onLast().performClick()
    }
    /** Long-presses the bubble whose text is exactly [text] (not a reply quote holding it). */
    private fun hold(text: String) {
        val bubble = SemanticsMatcher("text $text") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text) } and
            hasAnyAncestor(hasScrollAction())
        until(text) { compose.onAllNodes(bubble, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(bubble, useUnmergedTree = true).onLast().performTouchInput { longClick() }
    }
    private fun type(text: String) = compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
    private fun open(name: String) { tap(name); see("پیام بنویسید…") }
    private fun <T> server(read: ir.ixtanex.stub.StubServer.() -> T): T = synchronized(run.server.st) { run.server.read() }
    private fun texts(chat: Long) = server { st.chats[chat]?.msgs?.map { it.content } ?: emptyList() }
    private fun send(text: String) { type(text); tapIcon("ارسال") }
    /** Answers the app's file picker with a document that another app provides. */
    private fun pick(name: String) {
        val uri = Uri.parse("content://media.test/$name")
        val resolver = shadowOf(run.context.contentResolver)
        resolver.setCursor(uri, object : BaseCursor() {
            override fun getColumnIndex(column: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(column)
            override fun moveToFirst() = true
            override fun getString(index: Int) = name
            override fun getLong(index: Int) = 300L
            override fun close() {}
        })
        resolver.registerInputStream(uri, ByteArray(300) { it.toByte() }.inputStream())
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Job 9: opening a chat shows its messages, marks it open for notifications and polls for new ones. */
    @Test
    fun openingAChatShowsItsMessagesAndPollsForNewOnes() {
        open("Sara")
        see("hello demo")
        val notif = run.context.getSharedPreferences("ixtanex_notif", Context.MODE_PRIVATE)
        assertEquals(pv, notif.getLong("open_chat_id", 0))
        run.server.send(pv, sara, "are you there?")
        see("are you there?")
    }

    /** Job 10: a typed text sends the typing signal, reaches the server and stays as a sent bubble. */
    @Test
    fun aTextSendsAndArrivesAtTheOtherUser() {
        open("Sara")
        see("hello demo")
        type("hi sara")
        until("typing") { server { st.chats.getValue(pv).typing.containsKey(demo) } }
        tapIcon("ارسال")
        until("sent") { server { st.chats.getValue(pv).msgs.any { it.content == "hi sara" && it.user.id == demo } } }
        see("✓")
    }

    /** Job 10: a text sent while the server can't be reached is queued, not given back to the input, and arrives once later. */
    @Test
    fun offlineTextIsQueuedAndArrivesOnce() {
        open("Sara")
        see("hello demo")
        run.server.stop()
        send("sent offline")
        until("queued") { ShadowToast.getTextOfLatestToast() == IxtanexRepository.QUEUED_OFFLINE }
        until("input empty") { !shown("sent offline") }
        run.server.start(run.baseUrl.substringAfterLast(':').trimEnd('/').toInt())
        tapIcon("بازگشت")
        until("back home") { compose.activity.navControllerRef?.currentDestination?.route == "home" }
        open("Sara") // opening a chat sends the outbox
        see("sent offline")
        assertEquals(1, texts(pv).count { it == "sent offline" })
    }

    /** Job 11: reply, edit and delete reach the server and show on screen. */
    @Test
    fun replyEditAndDelete() {
        open("Sara")
        hold("hello demo")
        tap("پاسخ")
        see("پاسخ به Sara")
        send("a reply")
        val original = server { st.chats.getValue(pv).msgs.first { it.content == "hello demo" }.id }
        until("reply") { server { st.chats.getValue(pv).msgs.any { it.content == "a reply" && it.replyTo == original } } }
        until("sent") { !shown("🕓") }
        hold("a reply")
        tap("ویرایش")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        type("a better reply")
        tapIcon("ذخیره ویرایش")
        until("edit") { "a better reply" in texts(pv) }
        see("ویرایش‌شده")
        hold("a better reply")
        tap("حذف")
        tap("حذف")
        until("delete") { "a better reply" !in texts(pv) }
        until("gone") { !shown("a better reply") }
    }

    /** Job 11: in a private chat the other user's message is deleted for both. */
    @Test
    fun otherUsersMessageIsDeletedForBoth() {
        open("Sara")
        hold("hello demo")
        tap("حذف برای همه")
        tap("حذف")
        until("delete") { "hello demo" !in texts(pv) }
        until("gone") { !shown("hello demo") }
    }

    /** Job 11: a message that another member pinned earlier shows in the pinned bar when the chat opens. */
    @Test
    fun earlierPinShowsWhenTheChatOpens() {
        server { st.chats.getValue(team).let { it.pinned = it.msgs.single().id } }
        open("Team")
        see("پیام سنجاق\u200cشده — sara")
    }

    /** Job 11: react, pin, forward, copy and report, in a group. */
    @Test
    fun reactPinForwardCopyAndReport() {
        open("Team")
        hold("team news")
        tap("👍")
        see("👍 1")
        hold("team news")
        tap("سنجاق")
        see("پیام سنجاق")
        assertTrue(server { st.chats.getValue(team).pinned != 0L })
        hold("team news")
        tap("فوروارد")
        until("picker") { compose.onAllNodes(hasText("Sara") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Sara") and hasAnyAncestor(isDialog())).onLast().performClick()
        tap("فوروارد (1)")
        until("forward") { "team news" in texts(pv) }
        hold("team news")
        tap("کپی")
        val clip = run.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("team news", clip.getItemAt(0).text.toString())
        hold("team news")
        tap("گزارش")
        tap("ارسال گزارش")
        until("report") { server { st.chats.getValue(team).msgs.first { it.content == "team news" }.reports.contains(demo) } }
    }

    /** Job 12: a photo with its caption and a file go through the preview and reach the server. */
    @Test
    fun photoWithCaptionAndFile() {
        open("Sara")
        tapIcon("پیوست")
        tap("فایل یا عکس")
        pick("beach.png")
        see("beach.png")
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextInput("at the beach")
        tap("ارسال")
        until("photo") { server { st.chats.getValue(pv).msgs.any { it.content == "at the beach" && it.photo != null } } }
        see("at the beach")
        tapIcon("پیوست")
        tap("فایل یا عکس")
        pick("notes.pdf")
        see("notes.pdf")
        tap("ارسال")
        until("file") { server { st.chats.getValue(pv).msgs.any { it.docName == "notes.pdf" } } }
        see("notes.pdf")
    }

    /** Job 12: a voice clip records and sends; a picked location sends. */
    @Test
    fun voiceClipAndLocation() {
        shadowOf(run.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("Sara")
        see("hello demo")
        tapIcon("پیام صوتی")
        compose.mainClock.advanceTimeBy(1500)
        tapIcon("پایان ضبط")
        until("voice") { server { st.chats.getValue(pv).msgs.any { it.voice > 0 && it.doc != null } } }
        see("پیام صوتی •")
        tapIcon("پیوست")
        tap("موقعیت مکانی")
        // The picker's buttons carry no label (its strings are hidden): the confirm button is the last button.
        val buttons = hasClickAction() and hasAnyAncestor(isDialog())
        until("picker") { compose.onAllNodes(buttons).fetchSemanticsNodes().size >= 2 }
        val dropped = dragMarker()
        compose.onAllNodes(buttons).onLast().performClick()
        until("location") { server { st.chats.getValue(pv).msgs.any { it.lat != null } } }
        see("نمایش در نقشه")
        val sent = server { st.chats.getValue(pv).msgs.last { it.lat != null } }
        assertEquals(dropped.latitude, sent.lat!!, 1e-6)
        assertEquals(dropped.longitude, sent.lng!!, 1e-6)
    }

    /** Drags the location picker's marker by (80, 60) px through its touch handling, and gives back where it was dropped. */
    private fun dragMarker(): GeoPoint {
        compose.waitForIdle()
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        val map = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        var dropped: GeoPoint? = null
        compose.runOnUiThread {
            // One frame, so the marker knows where it is drawn.
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            val marker = map.overlays.filterIsInstance<Marker>().single()
            val at = map.projection.toPixels(marker.position, null)
            fun touch(action: Int, dx: Int, dy: Int) = MotionEvent.obtain(0L, 0L, action, (at.x + dx).toFloat(), (at.y + dy).toFloat(), 0)
            assertTrue(marker.onLongPress(touch(MotionEvent.ACTION_DOWN, 0, -5), map))
            marker.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 60), map)
            marker.onTouchEvent(touch(MotionEvent.ACTION_UP, 80, 60), map)
            dropped = marker.position
        }
        compose.waitForIdle()
        return dropped!!
    }

    /** Job 13: a poll is created, voted and closed; a checklist is created, toggled and extended. */
    @Test
    fun pollAndChecklist() {
        open("Team")
        tapIcon("پیوست")
        tap("نظرسنجی")
        compose.onAllNodesWithText("پرسش").onLast().performTextInput("Tea or coffee?")
        compose.onAllNodesWithText("گزینه 1").onLast().performTextInput("Tea")
        compose.onAllNodesWithText("گزینه 2").onLast().performTextInput("Coffee")
        tap("ارسال نظرسنجی")
        tap("Coffee")
        see("100%")
        tap("بستن نظرسنجی")
        see("بسته شده")
        until("closed") { server { st.chats.getValue(team).msgs.any { it.poll?.closed == true && it.poll!!.votes[demo] == 1 } } }
        tapIcon("پیوست")
        tap("چک‌لیست")
        compose.onAllNodesWithText("عنوان (اختیاری)").onLast().performTextInput("Shopping")
        compose.onAllNodesWithText("آیتم 1").onLast().performTextInput("Milk")
        tap("ارسال جدولِ بازبینی")
        tap("Milk")
        until("toggle") { server { st.chats.getValue(team).msgs.any { m -> m.checklist?.items?.any { it.text == "Milk" && it.doneBy != null } == true } } }
        compose.onAllNodesWithText("آیتم جدید").onLast().performTextInput("Bread")
        tapIcon("افزودن")
        see("Bread")
        until("add") { server { st.chats.getValue(team).msgs.any { m -> m.checklist?.items?.any { it.text == "Bread" } == true } } }
    }

    /** Job 14: the bot's command menu, its inline callback button and its one-time reply keyboard. */
    @Test
    fun botCommandInlineButtonAndKeyboard() {
        open("helper")
        tapIcon("دستورهای سفارشی")
        tap("/start")
        see("Welcome")
        tap("Go")
        see("Went")
        tap("Yes")
        see("You said yes")
        until("keyboard hides") { !shown("No") }
    }

    /** Job 15: block and unblock the other user (sending is refused meanwhile), then delete the chat. */
    @Test
    fun blockUnblockAndDeleteChat() {
        open("Sara")
        tapIcon("منو")
        tap("بلاک کردن")
        tap("بلاک کردن")
        until("block") { server { st.users.getValue(demo).blocks.contains(sara) } }
        send("while blocked")
        until("refused") { ShadowToast.getTextOfLatestToast()?.contains("بلاک") == true }
        assertTrue("while blocked" !in texts(pv))
        tapIcon("منو")
        tap("رفع بلاک")
        tap("رفع بلاک")
        until("unblock") { server { !st.users.getValue(demo).blocks.contains(sara) } }
        tapIcon("منو")
        tap("حذف گفتگو")
        tap("حذف")
        until("deleted") { server { !st.chats.containsKey(pv) } }
        until("back home") { compose.activity.navControllerRef?.currentDestination?.route == "home" }
    }

    /** Job 16: a long press on send schedules the text instead. */
    @Test
    fun longPressOnSendSchedulesTheText() {
        open("Sara")
        type("see you tomorrow")
        compose.onAllNodesWithContentDescription("ارسال").onLast().performTouchInput { longClick() }
        see("زمان‌بندی پیام")
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).onLast().performTextInput("2099-01-01 10:00")
        tap("زمان‌بندی")
        until("scheduled") { server { st.scheduled.any { it.text == "see you tomorrow" } } }
        // The release that ends the long press is not also a tap that sends the text at once.
        assertTrue("see you tomorrow" !in texts(pv))
    }

    /** Job 17: an internal join link in a message's button joins the group and opens it. */
    @Test
    fun internalJoinLinkOpensTheGroup() {
        open("helper")
        send("/link")
        tap("Join")
        see("welcome to club")
        assertTrue(server { st.chats.getValue(club).members.containsKey(demo) })
    }

    /** Job 18: an encrypted message that can't be read here shows its error and retry paths. */
    @Test
    fun unreadableEncryptedMessageShowsItsError() {
        run.server.send(pv, sara, "C2:{\"proto\":\"ixtanex\",\"v\":2}")
        open("Sara")
        see("🔒")
        tap("تلاش دوباره")
        until("retry error") { ShadowToast.shownToastCount() > 0 }
    }
}
