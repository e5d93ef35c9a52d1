/*
 * Launches the logged-in app with a SEND_MULTIPLE intent that carries two PNG files, so it opens
 * on the share screen. Each test picks a chat by its title, presses send or cancel, and then
 * checks what the stub server stored for that chat. `sent` turns the chat's messages into the
 * bytes of their photos, so uploads can be compared with the source files.
 */
package ir.ixtanex.android.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import ir.ixtanex.stub.fail
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Two images shared from another app while logged in: the app opens on the share screen. */
@RunWith(RobolectricTestRunner::class)
class ShareFilesTest {
    /**
     * Holds the ids returned during setup; they are 0 until the setup block runs.
     */
    private var team = 0L
    private var news = 0L
    private val run = StartRun {
        val alice = addUser("alice", "secret-1")
        team = addGroup(alice, "Team")
        // News is a channel owned by bob, with alice as a member; the refused-photo test relies on
        // the server rejecting her posts there.
        news = addGroup(addUser("bob", "secret-2"), "News", listOf(alice), channel = true)
    }.loggedInAs("alice", "secret-1")
    /**
     * Writes two 4x4 PNGs filled with solid red and solid blue into filesDir, so their exact bytes
     * can be compared after upload.
     */
    private val images = listOf("red" to Color.RED, "blue" to Color.BLUE).map { (name, color) ->
        File(ApplicationProvider.getApplicationContext<Context>().filesDir, "$name.png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
    /**
     * The launch intent lists the file Uris in the same order as `images`.
     */
    private val compose = mainActivityRule(
        Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images.map { Uri.fromFile(it) }))
    )

    @get:Rule val rules = run.around(compose)

    /**
     * Maps each message in the chat to its photo's stored bytes; an entry is null when the message
     * has no photo or the media id is absent.
     */
    private fun sent(chat: Long = team) = synchronized(run.server.st) { run.server.st.chats.getValue(chat).msgs.map { run.server.st.media[it.photo]?.bytes } }

    private fun pick(name: String) {
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    private fun sendAndWaitForToast(toast: String) {
        compose.onNodeWithText("ارسال").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.contains(toast) == true }
    }

    @Test
    fun bothImagesAreUploadedAndSent() {
        pick("Team")
        compose.onNodeWithText("ارسال").performClick()
        // Waits until two messages exist; the next line checks they hold the two images in share
        // order.
        compose.waitUntil(10_000) { sent().size == 2 }
        val photos = sent()
        images.forEachIndexed { i, f -> assertArrayEquals(f.readBytes(), photos[i]) }
    }

    /** When the chat's encryption state can't be read, nothing goes out through the plain senders. */
    @Test
    fun nothingIsSentWhileTheEncryptionStateIsUnknown() {
        // Every call to e2ee_api.php answers with a 503 failure, so the chat's encryption state
        // cannot be read.
        run.server.get("e2ee_api.php") { fail("unavailable", 503) }
        pick("Team")
        sendAndWaitForToast("خطا")
        // An empty message list shows no plain message was posted.
        assertEquals(emptyList<ByteArray?>(), sent())
    }

    /** A photo the server refuses to post (a channel the user only reads) is reported, not counted as sent. */
    @Test
    fun aRefusedPhotoIsReportedAsNotSent() {
        pick("News")
        // The toast must carry the server's error code, and the share screen must stay open for
        // another try.
        sendAndWaitForToast("channel_read_only")
        assertEquals(emptyList<ByteArray?>(), sent(news))
        compose.onNodeWithText("ارسال").assertExists()
    }

    @Test
    fun cancelReturnsHomeWithoutSending() {
        pick("Team")
        compose.onNodeWithText("لغو").performClick()
        // Cancelling asks for confirmation, which this tap gives.
        compose.onNodeWithText("انصراف").performClick()
        compose.waitForText("اشتراک‌گذاری با چاپار", gone = true)
        compose.waitForText("Team") // Home's chat list
        assertEquals(emptyList<ByteArray?>(), sent())
    }
}
