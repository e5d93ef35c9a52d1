/*
 * Draws a full-width row with an error-tinted block icon beside a short fixed message. The
 * message's one varying word is chosen from the chat info held in the passed state.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.ixtanex.android.data.model.ChatInfo

/**
 * Reading info.value during composition makes the row recompose whenever the state holder gets a
 * new ChatInfo.
 */
@Composable
internal fun BlockedNotice(info: MutableState<ChatInfo?>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null content description makes the icon decorative, so accessibility services announce
        // only the text.
        Icon(Icons.Default.Block, null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // The bot noun is used only when isBot is exactly true; a null info, or a false or null
        // flag, picks the other noun.
        Text(
            "شما توسط این ${if (info.value?.isBot == true) "ربات" else "کاربر"} بلاک شده‌اید و " +
                "امکان ارسال پیام وجود ندارد.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}
