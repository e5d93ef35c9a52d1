/*
 * Draws one member row of a group member list and opens an action dialog for it when the viewer
 * may act on that member or the row is the viewer's own. An instance is built once with the member
 * list, the viewer's identity and role flags, and shared mutable states, and is then invoked once
 * per index. Each call works out three permission flags for its member and merges them into
 * `actionable`. That value drives whether the row can be clicked, whether the trailing menu icon
 * shows, and what the dialog receives. When the row's remembered flag is set, an AlertDialog hosts
 * MemberActionsContent, which is given the same scope, repository, group id, shared states and the
 * dialog flag itself.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.BadgeView
import ir.ixtanex.android.ui.components.GreenTick
import ir.ixtanex.android.ui.components.MemberTagView
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.components.VerifiedTick
import kotlinx.coroutines.CoroutineScope

/**
 * ردیف یک عضو در لیست + رفتار کلیک + دیالوگ + منوی اکشن.
 * (بخش LazyListScope.items در composable اصلی)
 */
internal class GroupMemberItem(
    private val items: List<Member>,
    private val amAdmin: Boolean,
    private val myId: Long,
    private val isModerator: Boolean,
    private val isOwner: Boolean,
    private val canRestrictState: MutableState<Boolean>,
    private val isChannelState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val membersState: MutableState<List<Member>>,
    private val canManageTagsState: MutableState<Boolean>,
) {
    /**
     * Called per index from the list's items block, so `idx` must lie within `items`, or
     * `items[idx]` throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(idx: Int) {
        val member = items[idx]
        // `remember` has no key here, so the open flag is tied to this call's place in composition
        // rather than to `member.id`.
        val dialogState = remember { mutableStateOf(false) }
        // A moderator viewer cannot act on another moderator, but a plain admin can. For example,
        // with amAdmin true, isModerator true and member.isModerator true, the last clause is
        // false, so canAct is false.
        val canAct =
            amAdmin &&
                !member.isOwner &&
                member.id != myId &&
                (!isModerator || !member.isModerator)
        // Unlike canAct, this ignores amAdmin and the moderator clause, so an owner can act on
        // moderators and on every non-owner other than themselves.
        val canOwnerAct =
            isOwner &&
                !member.isOwner &&
                member.id != myId
        // This needs the same conditions as canAct, plus the restrict permission, and it is off
        // whenever isChannelState is set.
        val canRestrict =
            amAdmin &&
                canRestrictState.value &&
                !isChannelState.value &&
                !member.isOwner &&
                member.id != myId &&
                (!isModerator || !member.isModerator)
        // Every flag requires `member.id != myId`, so `actionable` is always false on the viewer's
        // own row.
        val actionable = canAct || canOwnerAct || canRestrict
        // Clicks are also enabled on the viewer's own row, so the dialog opens there even though
        // `actionable` is false. The check inside onClick repeats the `enabled` condition.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = actionable || member.id == myId,
                    onClick = {
                        if (actionable || member.id == myId) {
                            dialogState.value = true
                        }
                    },
                )
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                UserAvatar(member.profile, 44)
                if (member.online) {
                    // نشانگر سبز آنلاین بودن در گوشهٔ آواتار
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(11.dp),
                        shape = CircleShape,
                        color = Color(0xFF4CAF50),
                    ) {}
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight makes this column take the leftover width, which keeps the trailing label
            // or icon pinned to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(member.name, style = MaterialTheme.typography.titleSmall)
                    if (member.isVerified) {
                        VerifiedTick(14)
                    }
                    if (member.isOfficial) {
                        GreenTick(14)
                    }
                    // The badge appears when either its name or its photo is non-blank. Icon,
                    // colour and display are passed through unchecked.
                    if (!member.badgeName.isNullOrBlank() || !member.badgePhoto.isNullOrBlank()) {
                        BadgeView(
                            member.badgeName,
                            member.badgeIcon,
                            member.badgeColor,
                            Modifier,
                            member.badgePhoto,
                            member.badgeDisplay,
                        )
                    }
                    // Only tagName decides whether the tag is shown, so a colour or photo without
                    // a name draws nothing.
                    if (!member.tagName.isNullOrBlank()) {
                        MemberTagView(member.tagName, member.tagColor, member.tagPhoto)
                    }
                    if (member.muted) {
                        Icon(
                            Icons.Default.VolumeOff,
                            null,
                            Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                // Picks one of four fixed labels in priority order: owner, then moderator, then
                // online. A member who is both owner and online gets the first label, so online
                // status is only shown for plain members.
                val role =
                    if (member.isOwner) {
                        "\u0645\u0627\u0644\u06a9"
                    } else if (member.isModerator) {
                        "\u0646\u0627\u0638\u0645"
                    } else if (member.online) {
                        "\u0622\u0646\u0644\u0627\u06cc\u0646"
                    } else {
                        "\u0622\u0641\u0644\u0627\u06cc\u0646"
                    }
                Text(
                    "@" + member.username + " \u00b7 " + role,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The own-row label takes precedence. Because `actionable` is false here anyway, the
            // menu icon never appears on the viewer's own row.
            if (member.id == myId) {
                Text(
                    "\u0634\u0645\u0627",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            } else if (actionable) {
                Icon(Icons.Default.MoreVert, null, Modifier.size(18.dp))
            }
        }
        // Outside taps, back presses and the confirm button all just clear the flag. Any member
        // actions happen inside MemberActionsContent, which gets dialogState so it can close the
        // dialog too.
        if (dialogState.value) {
            AlertDialog(
                onDismissRequest = { dialogState.value = false },
                confirmButton = { TextButton(onClick = { dialogState.value = false }, content = CloseButtonLabel) },
                dismissButton = EmptyDismissButton,
                title = { Text(member.name) },
                text = {
                    MemberActionsContent(
                        member,
                        myId,
                        actionable,
                        canAct,
                        canOwnerAct,
                        canRestrict,
                        amAdmin,
                        isModerator,
                        scope,
                        dialogState,
                        repo,
                        groupId,
                        ctx,
                        membersState,
                        isChannelState,
                        canRestrictState,
                        canManageTagsState,
                    )()
                },
            )
        }
        // The divider sits outside the Row, so it is drawn after every row, including the last
        // one.
        HorizontalDivider()
    }
}
