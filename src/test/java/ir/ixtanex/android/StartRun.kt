package ir.ixtanex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.local.loadSession
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.stub.StubServer
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/**
 * The start run for tests through MainActivity. Before the activity starts, this rule starts the
 * stub server on 127.0.0.1, seeds it with [seed], clears what an earlier test left in the app's
 * settings (session, remember-me, lock, theme), points the base-URL setting at the server, applies
 * [prefs] and, with [loggedInAs], logs the user in by the app's own login. Use it as
 * `@get:Rule val rules = run.around(compose)` with `compose = mainActivityRule()`.
 */
class StartRun(private val seed: StubServer.() -> Unit = {}) : ExternalResource() {
    val server = StubServer()
    lateinit var baseUrl: String
        private set
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var login: Pair<String, String>? = null
    private var prefs: suspend PreferencesManager.() -> Unit = {}

    /** The activity starts at Home with this user's session saved. */
    fun loggedInAs(username: String, password: String) = apply { login = username to password }

    /** Settings to save before the start, e.g. `{ setLockCode("1234"); setLockEnabled(true) }`. */
    fun prefs(block: suspend PreferencesManager.() -> Unit) = apply { prefs = block }

    fun around(compose: TestRule): RuleChain = RuleChain.outerRule(this).around(compose)

    override fun before() {
        baseUrl = server.start()
        server.seed()
        runBlocking {
            val pm = PreferencesManager(context)
            pm.clearSession(); pm.clearRemember(); pm.clearLockCredentials()
            pm.setBiometricEnabled(false); pm.setTheme("system")
            pm.setBaseUrl(baseUrl)
            loadSession(pm)
            pm.prefs()
            login?.let { (u, p) ->
                val r = IxtanexRepository(context).login(u, p, false)
                check(r.isSuccess) { "login of $u failed: ${r.exceptionOrNull()?.message}" }
            }
        }
    }

    override fun after() = server.stop()
}

/** Draws the activity's window and saves it as target/screenshots/NAME.png (the class needs GraphicsMode NATIVE). */
fun screenshot(activity: Activity, name: String): Bitmap {
    val view = activity.window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
    File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bmp
}

/**
 * createAndroidComposeRule<MainActivity>() whose effects (LaunchedEffect, rememberCoroutineScope) go
 * on on the test's main thread after a request, as the app's do on Android's main thread; by default
 * they would go on on the thread that finished the request. With [intent] (e.g. a share from another
 * app) MainActivity is started by that intent.
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
fun mainActivityRule(intent: Intent? = null) =
    if (intent == null) createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    else AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(Intent(intent).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)), StandardTestDispatcher()) { rule ->
        var activity: MainActivity? = null
        rule.scenario.onActivity { activity = it }
        activity!!
    }

/**
 * Waits until [text] is shown (or, with [gone], until it is not). Use it after a click that starts a
 * coroutine or a request, or changes the screen: waitForIdle() does not run the effects' queued work.
 */
fun ComposeTestRule.waitForText(text: String, gone: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone }

/** Fills in the Login form and sends it (a tap on the field first: after a trip back to Login no field has focus). */
fun ComposeTestRule.logIn(username: String, password: String) {
    onNodeWithText("نام کاربری").performClick().performTextInput(username)
    onNodeWithText("کلمه عبور").performTextInput(password)
    onNodeWithText("ورود").performClick()
}
