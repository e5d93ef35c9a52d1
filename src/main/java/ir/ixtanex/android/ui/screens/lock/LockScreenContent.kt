/*
 * Keeps reusable composable lambdas for the lock screen in one object so each value is created
 * once and shared: an empty slot, a backspace icon, and a biometric button body.
 */
package ir.ixtanex.android.ui.screens.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object LockScreenContent {

    /**
     * Draws nothing, for slots that still need a value.
     */
    internal val emptyContent: @Composable () -> Unit = @Composable {
    }

    /**
     * The RowScope receiver lets this be passed where row-scoped content is expected, such as a
     * button body.
     */
    internal val backspaceIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(
                    Icons.Default.Backspace,
                    contentDescription = null
                )
    }

    internal val biometricButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
                        Icons.Default.Fingerprint,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    // Leaves 8 dp between the 18 dp icon and the label.
                    Spacer(Modifier.width(8.dp))
                    Text("باز کردن با بیومتریک")
    }
}
