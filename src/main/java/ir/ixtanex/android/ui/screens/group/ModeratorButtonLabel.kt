/*
 * Renders the moderator toggle button's text, choosing one of two labels from the member's current
 * isModerator flag.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.ixtanex.android.data.model.Member

@Composable
internal fun RowScope.ModeratorButtonLabel(member: Member) {
    Text(if (member.isModerator) "لغو ناظم" else "ارتقا به ناظم")
}
