/*
 * Renders the mute toggle button's text, choosing one of two labels from the member's current
 * muted flag.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.ixtanex.android.data.model.Member

@Composable
internal fun RowScope.MuteButtonLabel(member: Member) {
    Text(if (member.muted) "لغو سکوت" else "سکوت")
}
