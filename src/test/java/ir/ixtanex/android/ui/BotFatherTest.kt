/*
 * Starts the app logged in as demo, with a stub bot named BotFather whose command map holds
 * "/newbot". The test opens BotFather from Home's "more" menu. It then checks that navigation
 * reaches the chat route with the group id of the private chat between demo and the bot.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.ui.navigation.Route
import ir.ixtanex.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotFatherTest {
    private var demo = 0L
    private var botFather = 0L
    private val run = StartRun {
        demo = addUser("demo", "demo1234", "کاربر نمونه")
        botFather = addBot("BotFather", mapOf("/newbot" to "ساخت ربات"))
    }.loggedInAs("demo", "demo1234")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** Home's menu opens BotFather, which resolves the bot its route names and opens the private chat with it. */
    @Test
    fun botFatherOpensTheBotsChat() {
        // Home's title must be showing before the menu is tapped.
        compose.waitForText("گفتگوها")
        compose.onNodeWithContentDescription("بیشتر").performClick()
        compose.onNodeWithText("BotFather").performClick()
        val nav = compose.activity.navControllerRef!!
        compose.waitUntil(10_000) { nav.currentDestination?.route == Route.Chat.path }
        // The route's groupId must equal the stub's pv id for demo and the bot, so the screen
        // opened that exact chat.
        assertEquals(run.server.pv(demo, botFather), nav.currentBackStackEntry!!.arguments!!.getLong("groupId"))
    }
}
