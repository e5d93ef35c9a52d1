/*
 * Registers a new account starting from the Login screen with no one logged in. It first checks
 * that mismatched passwords are refused on the client, then that matching ones create the user on
 * the stub server.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * No users and no login are seeded, so the app opens on Login.
     */
    private val run = StartRun()
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** From Login to Register: mismatched passwords are refused before any request; matching ones create the account on the server. */
    @Test
    fun mismatchIsRefusedThenTheAccountIsCreated() {
        compose.onNodeWithText("حساب ندارید؟ ثبت‌نام").performClick()
        // Waits until the login title is gone, which shows the register screen has replaced Login.
        compose.waitForText("ورود به حساب کاربری", gone = true)
        compose.onNodeWithText("نام").performTextInput("نیما")
        compose.onNodeWithText("نام کاربری").performTextInput("nima")
        compose.onNodeWithText("ایمیل").performTextInput("nima@example.test")
        compose.onNodeWithText("عبور").performTextInput("secret12")
        compose.onNodeWithText("تکرار عبور").performTextInput("secret13")
        compose.onNodeWithText("ثبت‌نام").performClick()
        compose.waitForText("کلمه عبور مطابقت ندارد")
        // No user named nima exists yet, so the mismatch was refused before any request.
        assertEquals(0, run.server.st.users.values.count { it.username == "nima" })

        compose.onNodeWithText("تکرار عبور").performTextClearance()
        compose.onNodeWithText("تکرار عبور").performTextInput("secret12")
        compose.onNodeWithText("ثبت‌نام").performClick()
        // Polls for the new user with both the chosen username and display name.
        compose.waitUntil(10_000) { run.server.st.users.values.any { it.username == "nima" && it.name == "نیما" } }
    }
}
