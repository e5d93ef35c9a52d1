/*
 * Draws the screen title from the shared preview state. A null preview counts as not a channel, so
 * the group title is shown.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import ir.ixtanex.android.data.model.GroupPreviewInfo

internal class PreviewTitleText(
    private val preview: MutableState<GroupPreviewInfo?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke()
: Unit {
        val info by preview
        Text(if (info?.isChannel == true) "پیش‌نمایش کانال" else "پیش‌نمایش گروه")
    }
}
