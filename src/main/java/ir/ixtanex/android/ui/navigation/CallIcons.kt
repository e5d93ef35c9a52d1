/*
 * Holds two shared composable lambdas that each draw a white telephone icon, one for hanging up
 * and one for calling, so screens can pass them in as fixed icon content.
 */
package ir.ixtanex.android.ui.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Hang-up icon drawn at 26dp; the null content description leaves it without an accessibility
 * label.
 */
internal val hangUpIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.CallEnd,
        null,
        modifier = Modifier.size(26.dp),
        tint = Color.White
    )
}

/**
 * Call icon, drawn slightly larger at 28dp.
 */
internal val callIcon: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Call,
        null,
        modifier = Modifier.size(28.dp),
        tint = Color.White
    )
}
