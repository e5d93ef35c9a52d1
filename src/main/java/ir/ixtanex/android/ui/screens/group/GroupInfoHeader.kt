/*
 * Builds the header row of a group or channel info list: a circular avatar, the name with its
 * ticks, an optional badge, the member count, a username row and the settings, invite and
 * join-request buttons. All visibility and labels come from the constructor values and from
 * MutableState holders that the screen owns, so changing those states from outside re-renders the
 * header. Taps set the screen's states (avatar viewer, invite and join-request dialogs) or go to a
 * helper (PickPhotoAction, UsernameRowClickAction, onEditName) along with the states it needs.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ir.ixtanex.android.ui.components.serverBase
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.ui.components.BadgeView
import ir.ixtanex.android.ui.components.GreenTick
import ir.ixtanex.android.ui.components.ImageViewerDialog
import ir.ixtanex.android.ui.components.VerifiedTick

// Header item of the group info list: avatar, name, badge, member count, username row and actions.
internal class GroupInfoHeader(
    private val info: ChatInfo,
    private val isOwner: Boolean,
    // Settings button action; null hides the button.
    private val onOpenSettings: (() -> Unit)?,
    // Shows the invite button.
    private val canInvite: Boolean,
    // Avatar shown full-screen while non-null.
    private val avatarViewerUrl: MutableState<String?>,
    // Launched by the owner's edit badge to pick a new group photo.
    private val pickGroupPhoto: ManagedActivityResultLauncher<String, Uri?>,
    // Members; their count is shown under the name.
    private val members: MutableState<List<Member>>,
    private val chatInfo: MutableState<ChatInfo?>,
    private val isPublic: MutableState<Boolean?>,
    private val isChannel: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val usernameDraft: MutableState<String>,
    private val usernameError: MutableState<String?>,
    private val showUsernameDialog: MutableState<Boolean>,
    private val showInviteUser: MutableState<Boolean>,
    private val showJoinRequests: MutableState<Boolean>,
    // Opens the rename dialog from the owner's edit icon beside the name.
    private val onEditName: () -> Unit,
) {
    /**
     * Renders the header when a lazy list item calls it. It reads members, chatInfo, isPublic,
     * isChannel and avatarViewerUrl through .value, so a change to any of them recomposes this
     * item.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // BottomEnd alignment puts the owner's edit badge on the lower corner of the avatar
            // instead of beside it.
            Box(contentAlignment = Alignment.BottomEnd) {
                // Real group photo URL, or null when the group has none.
                val profileUrl = info.profile?.takeIf { it.isNotBlank() && it != "groups/default.png" }
                    ?.let { if (it.startsWith("http")) it else serverBase() + it }
                // Fallback image used whenever profileUrl is null. For example, a profile of
                // "groups/default.png" or a blank one gives null and shows this image,
                // "pics/a.jpg" gets the site base prefixed, and a value starting with "http" is
                // used unchanged.
                val photo = profileUrl ?: serverBase() + "profiles/default.png"
                // The image is cropped into an 84dp circle. It is clickable only when profileUrl
                // is non-null, so the fallback image never reacts to taps.
                AsyncImage(
                    model = photo,
                    contentDescription = null,
                    modifier = Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                    .clickable(enabled = profileUrl != null) {
                        // Opens the viewer on the real photo URL. Because the click is disabled
                        // otherwise, profileUrl is non-null whenever this runs.
                        avatarViewerUrl.value = profileUrl },
                    contentScale = ContentScale.Crop
                )
                // Owner-only badge that opens the photo picker.
                if (isOwner) {
                    // A 24dp primary-coloured circle. It is declared after the image inside the
                    // Box, so it is drawn on top of the avatar's corner.
                    Surface(
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.BottomEnd)
                        .clickable(onClick = PickPhotoAction(pickGroupPhoto)),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary,
                    ) {
                        PhotoCameraIcon()
                    }
                }
            }
            // The full-screen viewer stays open for as long as avatarViewerUrl holds a value. Its
            // dismiss handler gets that same state, so closing it depends on that state being
            // cleared.
            avatarViewerUrl.value?.let { viewer ->
                ImageViewerDialog(
                    url = viewer,
                    onDismiss = { avatarViewerUrl.value = null }
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(info.name, style = MaterialTheme.typography.titleMedium)
                // The verified and official ticks are checked separately, so a group can show
                // both, one, or neither.
                if (info.isVerified) VerifiedTick(16)
                if (info.isOfficial) GreenTick(16)
                if (isOwner) Icon(Icons.Default.Edit, "تغییر نام", Modifier.size(16.dp).clickable(onClick = onEditName), tint = MaterialTheme.colorScheme.primary)
            }

            // Badge shown when it has a name or a photo.
            if (!info.badgeName.isNullOrBlank() || !info.badgePhoto.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                // The badge icon and colour are passed through, but they alone never make the
                // badge appear; a non-blank name or photo is required.
                BadgeView(info.badgeName, info.badgeIcon, info.badgeColor, Modifier, info.badgePhoto, info.badgeDisplay)
            }

            // The count is the size of the current members list, so it shows 0 until that list is
            // filled.
            Text("${members.value.size} عضو",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)

            // Username row: shows @username when set. An owner of a public group or a
            // channel without a username gets a prompt to add one (tap opens the dialog).
            val groupUsername = chatInfo.value?.groupUsername?.takeIf { it.isNotBlank() }
            // The local isPublic state wins once it is set. Only while it is null does the value
            // from chatInfo decide. For example, isPublic=false with chatInfo.isPublic=true gives
            // false, and a null chatInfo gives false.
            val publicEffective = isPublic.value ?: (chatInfo.value?.isPublic == true)
            // Non-owners can never manage the username. For owners, a channel qualifies even when
            // it is not public.
            val ownerCanManageUsername = isOwner && (publicEffective || isChannel.value)
            if (groupUsername != null || ownerCanManageUsername) {
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier
                        .clickable(enabled = groupUsername != null || ownerCanManageUsername) {
                            // Both the owner flag and the current username are passed on, so one
                            // handler serves both cases: copying an existing username and editing
                            // or adding one.
                            UsernameRowClickAction(ownerCanManageUsername, info, groupUsername, clipboard, ctx, usernameDraft, usernameError, showUsernameDialog)()
                        },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no username set, this row can only be showing because the owner can
                    // manage it, so it shows the add prompt instead.
                    val usernameText = when {
                        groupUsername == null -> "ثبت نام کاربری (آیدی)"
                        else -> "@$groupUsername"
                    }
                    Text(
                        usernameText,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The edit icon takes precedence: an owner who can manage the username sees
                    // edit even when one is set, and only other viewers see the copy icon.
                    if (ownerCanManageUsername) {
                        Icon(
                            Icons.Default.Edit, contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    } else if (groupUsername != null) {
                        Icon(
                            Icons.Default.ContentCopy, contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // The extra hint appears only in the empty, owner-manageable case, under the
                // prompt row.
                if (groupUsername == null && ownerCanManageUsername) {
                    Text(
                        "هنوز آیدی ثبت نشده — برای افزودن ضربه بزنید",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            // The settings button appears only when a callback was supplied. Its label switches
            // between channel and group wording based on isChannel.
            if (onOpenSettings != null) {
                OutlinedButton(onClick = onOpenSettings, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Settings, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(if (isChannel.value) "تنظیمات کانال" else "تنظیمات گروه")
                }
                Spacer(Modifier.height(8.dp))
            }
            // Each button has weight 1f, so two buttons split the row evenly and a single button
            // takes the full width. maxLines = 1 with an ellipsis keeps the labels from wrapping
            // at half width.
            if (canInvite || isOwner) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (canInvite) {
                        OutlinedButton(
                            onClick = { showInviteUser.value = true },
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "دعوت کاربران", maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    // The join-requests button is shown to owners only, regardless of canInvite,
                    // and it reuses the PersonAdd icon.
                    if (isOwner) {
                        OutlinedButton(
                            onClick = { showJoinRequests.value = true },
                            modifier = Modifier.weight(1f)
                        ) {
                            Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "درخواست عضویت", maxLines = 1, overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The divider closes the header so it is set apart from the list items that follow.
            HorizontalDivider()
        }
    }
}
