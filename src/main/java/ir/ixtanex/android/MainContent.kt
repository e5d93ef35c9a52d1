/*
 * Renders the activity's root UI right-to-left: a lock screen while locking is enabled, a code is
 * set and lockPrompted is false, otherwise the navigation graph. Unlocking sets lockPrompted,
 * which recomposes into the navigation branch. That branch stores its controller on the activity
 * and passes the activity's intent to handleCallIntent.
 */
package ir.ixtanex.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.compose.rememberNavController
import ir.ixtanex.android.ui.navigation.AppNavGraph
import ir.ixtanex.android.ui.screens.lock.LockScreen
import kotlinx.coroutines.delay

@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    start: String,
    lockEnabled: Boolean,
    lockCode: String,
    lockPrompted: MutableState<Boolean>,
    lockBiometric: Boolean
) = with(activity) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // A blank code skips the lock even when locking is enabled.
            if (lockEnabled && lockCode.isNotBlank() && !lockPrompted.value) {
                LockScreen(
                    onUnlocked = { lockPrompted.value = true },
                    lockCode = lockCode,
                    biometricEnabled = lockBiometric
                )
            } else {
                val controller = rememberNavController()
                navControllerRef = controller
                // Keyed on Unit, so it runs once when this branch enters composition. If the lock
                // screen was shown, that happens only after unlock.
                LaunchedEffect(Unit) {
                    delay(300)
                    handleCallIntent(intent)
                }
                AppNavGraph(controller, start)
            }
        }
    }
}
