package ir.ixtanex.android.ui.screens.profile

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable

import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.PrivacyCategory(
    scope: CoroutineScope,
    repository: IxtanexRepository,
    context: Context,
    onOpenChat: (Long) -> Unit,
    onSettings: () -> Unit,
) {
    // openChat runs inside scope.launch, so the click returns at once and the work stops if
    // scope is cancelled. Only the settings row below sets last.
    ProfileRow(
        icon = Icons.Default.Bookmark,
        title = "پیام‌های ذخیره‌شده",
        onClick = { scope.launch { OpenPrivateChat(repository, context, onOpenChat).openChat() } }
    )
    ProfileRow(icon = Icons.Default.Settings, title = "تنظیمات", last = false, onClick = onSettings)
}
