package ir.ixtanex.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start run (`mvn -B test -Dtest=AppStart`): the stub server with the user demo / demo1234 and
 * a chat from sara, MainActivity started as a new install, then logged in through the Login screen.
 * Screenshots: target/screenshots/start-login.png and start-home.png; then it walks from Home to
 * the chat, Profile and Settings (start-chat.png, start-profile.png, start-settings.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val run = StartRun {
        val demo = addUser("demo", "demo1234", "کاربر نمونه")
        val sara = addUser("sara", "sara1234", "سارا")
        send(pv(demo, sara), sara, "سلام! خوش آمدی")
    }
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    @Test
    fun newInstallOpensLoginThenHome() {
        compose.onNodeWithText("ورود به حساب کاربری").assertExists()
        screenshot(compose.activity, "start-login")
        compose.logIn("demo", "demo1234")
        compose.waitForText("سلام! خوش آمدی")
        compose.onNodeWithText("سارا").assertExists()
        // Avatars load from the server off the main thread; give them a moment before the picture.
        repeat(2) { Thread.sleep(800); compose.waitForIdle() }
        screenshot(compose.activity, "start-home")
        compose.onNodeWithText("سارا").performClick()
        compose.waitForText("پیام بنویسید…")
        compose.waitForText("سلام! خوش آمدی")
        screenshot(compose.activity, "start-chat")
        back()
        compose.onNodeWithContentDescription("پروفایل").performClick()
        compose.waitForText("@demo")
        screenshot(compose.activity, "start-profile")
        back()
        compose.onNodeWithContentDescription("تنظیمات").performClick()
        compose.waitForText("قفل برنامه")
        screenshot(compose.activity, "start-settings")
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("گفتگوها")
    }
}
