/*
 * Starts the app logged in as ali, with lock code 2468 saved and the lock enabled. The test enters
 * codes by tapping, one after another, the keypad nodes whose text is each digit.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockTest {
    private val run = StartRun { addUser("ali", "pass1234") }
        .loggedInAs("ali", "pass1234")
        .prefs { setLockCode("2468"); setLockEnabled(true) }
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** With a saved lock code the lock screen comes first; a wrong code is refused, the right one opens Home. */
    @Test
    fun lockScreenComesFirstAndOpensWithTheRightCode() {
        compose.waitForText("رمز قفل را وارد کنید")
        // Home's title must not appear while the lock screen is up.
        compose.onAllNodesWithText("گفتگوها").assertCountEquals(0)
        "1357".forEach { compose.onNodeWithText("$it").performClick() }
        compose.onNodeWithText("رمز اشتباه است").assertExists()
        compose.onAllNodesWithText("گفتگوها").assertCountEquals(0)
        "2468".forEach { compose.onNodeWithText("$it").performClick() }
        compose.waitForText("گفتگوها")
    }
}
