package ir.ixtanex.android.ui

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.screenshot
import ir.ixtanex.android.ui.theme.IxtanexGlass
import ir.ixtanex.android.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

/** Robolectric freezes a dialog holding a text field in windows wider than 320dp (robolectric#8460). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private var ali = 0L
    private val run = StartRun { ali = addUser("ali", "pass1234", "علی") }.loggedInAs("ali", "pass1234")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    private val prefs get() = PreferencesManager(run.context)

    private fun openSettings() {
        compose.waitForText("گفتگوها")
        compose.onNodeWithContentDescription("تنظیمات").performClick()
        compose.waitForText("قفل برنامه")
    }

    /** The dark theme picked here repaints the app at once. */
    @Test
    fun darkThemeAppliesAtOnce() {
        openSettings()
        compose.onAllNodes(isSelectable())[1].performClick()
        compose.waitUntil(10_000) {
            val bmp = screenshot(compose.activity, "settings-dark")
            bmp.getPixel(bmp.width / 2, bmp.height - 4) == IxtanexGlass.BG.toInt()
        }
        assertEquals("dark", runBlocking { prefs.getTheme() })
    }

    /** The code must be 4 to 6 digits, digits only, and repeated; once saved it is asked for on the next start. */
    @Test
    fun lockCodeSetHereIsAskedOnTheNextStart() {
        openSettings()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitForText("تنظیم کد قفل")
        compose.onNodeWithText("کد جدید").performTextInput("12")
        compose.onNodeWithText("تکرار کد").performTextInput("12")
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitForText("کد حداقل ۴ رقم")
        assertEquals(false, runBlocking { prefs.isLockEnabled() })
        compose.onNodeWithText("کد جدید").performTextInput("3a4")
        compose.onNodeWithText("تکرار کد").performTextInput("3")
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitForText("تکرار کد مطابقت ندارد")
        compose.onNodeWithText("تکرار کد").performTextInput("4")
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitUntil(10_000) { runBlocking { prefs.isLockEnabled() } }
        assertEquals("1234", runBlocking { prefs.getLockCode() })

        compose.activityRule.scenario.recreate()
        compose.waitForText("رمز قفل را وارد کنید")
        "1234".forEach { compose.onNodeWithText("$it").performClick() }
        compose.waitForText("گفتگوها")
    }

    /** With the lock on and a device that can authenticate, the biometric switch turns the setting on and off. */
    @Test
    fun biometricToggles() {
        Shadow.extract<ShadowBiometricManager>(run.context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        openSettings()
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitForText("تنظیم کد قفل")
        compose.onNodeWithText("کد جدید").performTextInput("2468")
        compose.onNodeWithText("تکرار کد").performTextInput("2468")
        compose.onNodeWithText("ذخیره").performClick()
        // The lock takes effect at once: the app asks for the new code before going on.
        compose.waitForText("رمز قفل را وارد کنید")
        "2468".forEach { compose.onNodeWithText("$it").performClick() }
        openSettings()
        compose.waitForText("اثر انگشت / تشخیص چهره")
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitUntil(10_000) { runBlocking { prefs.isBiometricEnabled() } }
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitUntil(10_000) { !runBlocking { prefs.isBiometricEnabled() } }
    }

    /** Not enrolled: the section says so, and enabling ends in the app's own error (its native library is hidden here). */
    @Test
    fun e2eeUnlockEndsInTheAppsOwnError() {
        openSettings()
        compose.waitForText("غیرفعال")
        compose.onNodeWithText("هیچ دستگاهی ثبت نشده است").assertExists()
        compose.onNodeWithText("فعال‌سازی").performClick()
        compose.waitForText("باز کردن قفل")
        compose.onNode(hasSetTextAction()).performTextInput("pass1234")
        compose.onNodeWithText("تایید").performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("olm_native_unavailable", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("باز کردن قفل").assertExists()
    }

    /** A device enrolled elsewhere is listed as active; revoking it reaches the server and drops its button. */
    @Test
    fun e2eeDeviceIsListedAndRevoked() {
        run.server.addE2eeDevice(ali, "a1b2c3d4e5f6g7h8", "مرورگر")
        openSettings()
        compose.waitForText("مرورگر")
        compose.onNodeWithText("فعال").assertExists()
        compose.onNodeWithText("a1b2c3d4e5f6…").assertExists()
        compose.onNodeWithContentDescription("حذف").performClick()
        compose.waitUntil(10_000) { synchronized(run.server.st) { run.server.st.users.getValue(ali).devices[0]["status"] == "revoked" } }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("حذف").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("مرورگر").assertExists()
    }
}
