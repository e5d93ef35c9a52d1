/*
 * Starts with no saved session, since loggedInAs is not used, so the app opens at Login. Ali's
 * private chat with sara holds his own message, which later shows that Home has loaded his chats.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.logIn
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val run = StartRun {
        val ali = addUser("ali", "right-pass", "علی")
        send(pv(ali, addUser("sara", "x", "سارا")), ali, "پیام علی")
    }
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** A wrong password shows the server's refusal and stays on Login; the right one opens Home with the user's chats. */
    @Test
    fun wrongPasswordIsRefusedRightOneOpensHome() {
        compose.logIn("ali", "wrong-pass")
        compose.waitForText("نام کاربری یا کلمه عبور نادرست است")
        // The Login title is still there, so the refusal left the form in place.
        compose.onNodeWithText("ورود به حساب کاربری").assertExists()

        // Only the password field is cleared and retyped; the username from the first attempt
        // stays.
        compose.onNodeWithText("کلمه عبور").performTextClearance()
        compose.onNodeWithText("کلمه عبور").performTextInput("right-pass")
        compose.onNodeWithText("ورود").performClick()
        compose.waitForText("پیام علی")
        compose.onNodeWithText("سارا").assertExists()
    }
}
