package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It shows the same text as CloseButtonLabel but is a separate instance.
 */
internal val JoinRequestsCloseLabel: @Composable RowScope.() -> Unit = { Text("بستن") }
