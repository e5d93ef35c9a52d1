/*
 * Shows the account's username with an @ prefix in the primary color, and copies it through
 * profileScreenCopyText when tapped.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.repository.AccountInfo

internal class UsernameText(
    private val info: MutableState<AccountInfo?>,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
) {
    @Composable operator fun invoke() {
        // A null info or username shows just the @ sign.
        val username = readAccountInfo(info)?.username ?: ""
        Text(
            "@$username",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .clickable {
                    // The username is read again at click time, so the copy matches the current
                    // info. Unlike the row in AccountCategory, the copied text keeps the @ prefix.
                    val uname = readAccountInfo(info)?.username ?: ""
                    profileScreenCopyText(clipboard, ctx, "آیدی", "@$uname")
                }
                .padding(horizontal = 14.dp, vertical = 5.dp),
        )
    }
}
