/*
 * Drives the profile screen of a logged-in user through the main activity against the stub server,
 * and checks each action in both the UI and the server's recorded state. StartRun seeds the user
 * and an app update, then logs in. `rules` places the run's rule around the compose rule. Every
 * test begins with openProfile, which waits for Home, opens the profile and waits for the update
 * line. Server state is read inside `synchronized(run.server.st)`, the same lock the helper `user`
 * takes.
 */
package ir.ixtanex.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.logIn
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.ui.navigation.Route
import ir.ixtanex.android.waitForText
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.stub.fail
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Robolectric freezes a dialog holding a text field in windows wider than 320dp (robolectric#8460). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    /**
     * Holds the id that addUser returns inside the setup block; it stays 0 until that block has
     * run.
     */
    private var ali = 0L
    /**
     * Holds 200,000 bytes that count upward and wrap through toByte (index 256 becomes 0 again),
     * so a truncated or shifted download fails the array comparison.
     */
    private val update = ByteArray(200_000) { it.toByte() }
    /**
     * The setup block runs against the stub server before the activity starts; 5.26.0 is the
     * version whose offer text openProfile waits for by default.
     */
    private val run = StartRun {
        ali = addUser("ali", "pass1234", "علی")
        setAppUpdate("5.26.0", update)
    }.loggedInAs("ali", "pass1234")
    private val compose = mainActivityRule()

    /**
     * The run's rule wraps the compose rule, so the server setup and login surround the activity's
     * lifetime.
     */
    @get:Rule val rules = run.around(compose)

    /**
     * Reads the user afresh on each access, under the server state's lock; getValue throws if the
     * id is absent.
     */
    private val user get() = synchronized(run.server.st) { run.server.st.users.getValue(ali) }

    /**
     * The default text is the offer for the seeded 5.26.0; a test that seeds an older version
     * passes the "latest version" text instead.
     */
    private fun openProfile(updateText: String = "دریافت نسخه 5.26.0") {
        compose.waitForText("گفتگوها")
        compose.onNodeWithContentDescription("پروفایل").performClick()
        compose.waitForText("@ali")
        compose.waitForText(updateText)
    }

    /** Profile shows the server's account; the new name reaches the server and the screen; a picked photo is uploaded. */
    @Test
    fun showsTheAccountRenamesAndUploadsAPhoto() {
        // The rename flow waits for the edit dialog's title to disappear before asserting, so the
        // server has received the name before it is compared.
        openProfile()
        compose.onNodeWithText("ali@example.test").assertExists()
        compose.onNodeWithText("نام نمایشی").performClick()
        compose.onNodeWithText("نام شما").performTextClearance()
        compose.onNodeWithText("نام شما").performTextInput("علی رضایی")
        compose.onNodeWithText("ثبت").performClick()
        // Waits for the rename dialog's title to be gone, which shows the dialog closed after
        // submitting.
        compose.waitForText("ویرایش نام", gone = true)
        assertEquals("علی رضایی", user.name)
        compose.waitForText("علی رضایی")

        // Writes a 300-byte file of 7s into the cache directory, so a file Uri to it can be handed
        // back as the picked image.
        val photo = File(run.context.cacheDir, "picked.png").apply { writeBytes(ByteArray(300) { 7 }) }
        compose.onNodeWithContentDescription("تغییر عکس پروفایل").performClick()
        compose.waitForIdle()
        // The picker launch is only recorded by the shadow; receiveResult below plays the user's
        // choice back to the activity.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Polls up to 10 s until the server user has a photo id, then compares the stored media
        // bytes with the file.
        compose.waitUntil(10_000) { user.photo != null }
        assertArrayEquals(photo.readBytes(), run.server.st.media.getValue(user.photo!!).bytes)

        // The success toast is checked separately, after the upload is confirmed on the server.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "عکس پروفایل به‌روزرسانی شد" }

        // A photo the server refuses is reported as not uploaded.
        run.server.post("upload_profile.php") { fail("too_large") }
        compose.onNodeWithContentDescription("تغییر عکس پروفایل").performClick()
        compose.waitForIdle()
        // The shadow's queue may still hold other launched activities; the sequence pulls entries
        // until a GET_CONTENT one appears and throws if the queue runs out first.
        val again = generateSequence { shadowOf(compose.activity).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(compose.activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Only the error toast is awaited here; the earlier photo stays on the server.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "خطا در آپلود عکس" }
    }

    /** A mismatched repeat is refused; the changed password is the one that logs in after logging out. */
    @Test
    fun passwordChangesAndLogoutReturnsToLogin() {
        // The first attempt uses a repeat that differs by one character, so it must be refused on
        // the client.
        openProfile()
        compose.onNodeWithText("تغییر رمز عبور").performClick()
        compose.onNodeWithText("رمز فعلی").performTextInput("pass1234")
        compose.onNodeWithText("رمز جدید (حداقل ۶ کاراکتر)").performTextInput("newpass99")
        compose.onNodeWithText("تکرار رمز جدید").performTextInput("newpass98")
        compose.onNodeWithText("تغییر رمز").performClick()
        compose.waitForText("تکرار رمز مطابقت ندارد")
        // The server password is still the seeded one after the mismatch, so no change request
        // went through.
        assertEquals("pass1234", user.password)
        compose.onNodeWithText("تکرار رمز جدید").performTextClearance()
        compose.onNodeWithText("تکرار رمز جدید").performTextInput("newpass99")
        compose.onNodeWithText("تغییر رمز").performClick()
        // The dialog's current-password field is gone, so the dialog closed after a valid change.
        compose.waitForText("رمز فعلی", gone = true)
        assertEquals("newpass99", user.password)

        // Swipes on the permissions section to scroll the logout entry into view in the 891dp-tall
        // window.
        compose.onNodeWithText("دسترسی‌ها").performTouchInput { swipeUp() }
        compose.onNodeWithText("خروج از حساب").performClick()
        compose.waitForText("ورود به حساب کاربری")
        // The old password must now be refused before the new one is accepted.
        compose.logIn("ali", "pass1234")
        compose.waitForText("نام کاربری یا کلمه عبور نادرست است")
        compose.onNodeWithText("کلمه عبور").performTextClearance()
        compose.onNodeWithText("کلمه عبور").performTextInput("newpass99")
        compose.onNodeWithText("ورود").performClick()
        compose.waitForText("گفتگوها")
    }

    /** Saved messages is the private chat with oneself. */
    @Test
    fun savedMessagesOpensTheOwnChat() {
        // After signing in, Login learns the user's id this way (the login page doesn't carry it).
        runBlocking { IxtanexRepository(run.context).postLoginE2ee("pass1234") }
        // The profile opens only after the repository call above has completed.
        openProfile()
        compose.onNodeWithText("پیام‌های ذخیره‌شده").performClick()
        // The activity exposes its nav controller; the `!!` fails the test if it was never set.
        val nav = compose.activity.navControllerRef!!
        compose.waitUntil(10_000) { nav.currentDestination?.route == Route.Chat.path }
        // The Chat route's groupId argument must equal the stub's private chat of ali with
        // himself.
        assertEquals(run.server.pv(ali, ali), nav.currentBackStackEntry!!.arguments!!.getLong("groupId"))
    }

    /** The server's newer version is offered, downloaded whole and handed to the installer. */
    @Test
    fun updateCheckDownloadsTheNewerVersion() {
        openProfile()
        // This repeats the wait that openProfile has already made.
        compose.waitForText("دریافت نسخه 5.26.0")
        compose.onNodeWithText("دریافت نسخه 5.26.0").performClick()
        compose.waitForText("نصب به\u200cروزرسانی")
        // The downloaded file must match the seeded bytes exactly, which proves the whole body was
        // written.
        assertArrayEquals(update, File(run.context.cacheDir, "updates/ixtanex-5.26.0.apk").readBytes())
        compose.onNodeWithText("نصب به\u200cروزرسانی").performClick()
        // The installer intent is launched from the application, not the activity, so it is read
        // from the application's shadow.
        val install = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    /** Versions compare part by part as numbers (5.25.9 is older than 5.25.13); a missing version file is an error with a retry. */
    @Test
    fun updateCheckComparesNumbersAndRetriesAfterAnError() {
        // With 5.25.9 on the server, the profile must report the latest version instead of
        // offering a download.
        run.server.setAppUpdate("5.25.9", update)
        openProfile("آخرین نسخه")
        // Removing the version file under the lock makes the next check fail.
        synchronized(run.server.st) { run.server.st.media.remove("app/version.txt") }
        compose.onNodeWithText("آخرین نسخه").performClick()
        compose.waitForText("خطا در بررسی نسخه")
        // A newer version is seeded before retrying, so a successful retry shows the offer text.
        run.server.setAppUpdate("5.26.0", update)
        compose.onNodeWithText("تلاش مجدد").performClick()
        compose.waitForText("دریافت نسخه 5.26.0")
    }
}
