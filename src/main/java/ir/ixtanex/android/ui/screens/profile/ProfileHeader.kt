/*
 * Builds the top block of the profile from the account held in info; it recomposes whenever that
 * state or uploadingPhoto changes. A tap on the avatar is handled by a PickPhotoClick built from
 * the photo launcher and the upload flag. While that flag is true, a spinner is drawn over the
 * avatar. The name row and the username line read the same account, and the username line gets the
 * clipboard and context.
 */
package ir.ixtanex.android.ui.screens.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.repository.AccountInfo
import ir.ixtanex.android.ui.components.BadgeView
import ir.ixtanex.android.ui.components.GreenTick
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.components.VerifiedTick

/**
 * Top of the profile: the avatar (a tap picks a new photo; a spinner covers it while it uploads),
 * the full name with the account's ticks and badge, and the @username that copies itself.
 */
@Composable
internal fun ProfileHeader(
    photoLauncher: ManagedActivityResultLauncher<String, Uri?>,
    uploadingPhoto: MutableState<Boolean>,
    info: MutableState<AccountInfo?>,
    clipboard: ClipboardManager,
    context: Context,
) {
    // Read once per composition; before the account loads this is null, and every field below
    // falls back to an empty string or null.
    val account = info.value
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The semantics label names the clickable box for accessibility services.
        Box(
            Modifier
                .semantics { contentDescription = "تغییر عکس پروفایل" }
                .clickable(onClick = PickPhotoClick(photoLauncher, uploadingPhoto)),
            contentAlignment = Alignment.Center
        ) {
            UserAvatar(account?.profile, size = 96)
            // The box centers its children, so the spinner sits over the middle of the avatar.
            if (uploadingPhoto.value) CircularProgressIndicator(Modifier.size(32.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(account?.fullname ?: "", style = MaterialTheme.typography.titleLarge)
            // Comparing with true counts a missing account as not verified.
            if (account?.isVerified == true) VerifiedTick(18)
            if (account?.isOfficial == true) GreenTick(18)
            BadgeView(account?.badgeName, account?.badgeIcon, account?.badgeColor, photo = account?.badgePhoto, display = account?.badgeDisplay)
        }
        // The trailing call invokes what UsernameText returns, in place.
        UsernameText(info, clipboard, context)()
    }
}
