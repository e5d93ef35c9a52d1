package ir.ixtanex.android.ui.screens.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared icon content of the profile screen: the top bar's back arrow and the copy marks at the
 * end of the ID and email rows.
 */
internal object ProfileIcons {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
    }

    val copyIdIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = "کپی آیدی", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val copyEmailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = "کپی ایمیل", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
