/*
 * Starts the app logged in with the dark theme saved in preferences. It checks through a
 * screenshot that the dark background is painted, and through the title's position that the layout
 * runs right to left.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.onNodeWithText
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.screenshot
import ir.ixtanex.android.ui.theme.IxtanexGlass
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    /**
     * The theme is written to preferences before launch, so the app must apply it on start rather
     * than after a change.
     */
    private val run = StartRun { addUser("ali", "pass1234") }
        .loggedInAs("ali", "pass1234")
        .prefs { setTheme("dark") }
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /** The saved dark theme paints the screen; the layout runs right to left (the title stands on the right). */
    @Test
    fun savedDarkThemeAndRightToLeftLayoutApply() {
        val title = compose.onNodeWithText("گفتگوها").fetchSemanticsNode()
        var bmp = screenshot(compose.activity, "theme-dark-home")
        // Takes screenshots until the bottom-centre pixel, 4 px above the edge, equals the glass
        // background colour, or 10 s pass.
        compose.waitUntil(10_000) {
            bmp = screenshot(compose.activity, "theme-dark-home")
            bmp.getPixel(bmp.width / 2, bmp.height - 4) == IxtanexGlass.BG.toInt()
        }
        // The title's left edge lies beyond half the screenshot width only if it sits on the
        // right.
        assertTrue(title.boundsInRoot.left > bmp.width / 2f)
    }
}
