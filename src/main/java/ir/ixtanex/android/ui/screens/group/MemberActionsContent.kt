/*
 * Builds the per-member panel of a group member menu. It shows the member's username, then one of
 * three outcomes: a note that the member is the viewer, a note that the viewer lacks permission,
 * or the available actions. The permission flags arrive precomputed from the caller. Each action
 * button's click object receives the same coroutine scope, repository, group id, menu-visibility
 * state and members list state. A tag section adds a local flag that opens a tag editor dialog,
 * whose save and remove actions get those shared states too.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.MemberTagView
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable no-argument function type, so an instance can be passed wherever a
 * composable content lambda is expected. All inputs are fixed when it is constructed.
 */
internal class MemberActionsContent(
    private val member: Member,
    private val myId: Long,
    private val hasAnyAction: Boolean,
    private val canKick: Boolean,
    private val canPromote: Boolean,
    private val canMuteThis: Boolean,
    private val amAdmin: Boolean,
    private val isModerator: Boolean,
    private val scope: CoroutineScope,
    private val showMemberMenu: MutableState<Boolean>,
    private val repository: IxtanexRepository,
    private val groupId: Long,
    private val context: Context,
    private val members: MutableState<List<Member>>,
    private val isChannel: MutableState<Boolean>,
    private val canRestrict: MutableState<Boolean>,
    private val canManageTags: MutableState<Boolean>,
) : @Composable() (() -> Unit) {
    @Composable
    override operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("@${member.username}", style = MaterialTheme.typography.bodySmall)
            // The self check comes first, so the viewer sees the "this is you" note about
            // themselves even if hasAnyAction is true.
            if (member.id == myId) {
                Text(
                    "این خودتان هستید",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (!hasAnyAction) {
                Text(
                    "شما اجازه مدیریت این کاربر را ندارید",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The three action buttons are checked independently, so zero to three of them can
                // appear.
                if (canKick) {
                    Button(
                        onClick = MemberKickClick(scope, showMemberMenu, repository, groupId, member, context, members),
                        modifier = Modifier.fillMaxWidth(),
                        content = KickButtonLabel,
                    )
                }
                // The label depends on the member, so it is wrapped in a lambda, while the kick
                // button uses a fixed label object.
                if (canPromote) {
                    Button(
                        onClick = SetModeratorClick(scope, showMemberMenu, member, repository, groupId, context, members),
                        modifier = Modifier.fillMaxWidth(),
                        content = { ModeratorButtonLabel(member) },
                    )
                }
                if (canMuteThis) {
                    Button(
                        onClick = MuteMemberClick(scope, showMemberMenu, member, repository, groupId, context, members, isChannel, canRestrict),
                        modifier = Modifier.fillMaxWidth(),
                        content = { MuteButtonLabel(member) },
                    )
                }
                // Edit Tag (admin only, on non-owner non-self members).
                // Staff cannot see OR modify another staff's tag.
                if (amAdmin &&
                    member.id != myId &&
                    !member.isOwner &&
                    (!isModerator || !member.isModerator) &&
                    canManageTags.value
                ) {
                    // Reached only when the condition above holds. For example, a viewer with
                    // amAdmin and isModerator both true, opening a member whose isModerator is
                    // true, fails the fourth clause, so neither the tag nor its editor appears.
                    HorizontalDivider()
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "تگ عضو",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // isNullOrBlank treats null, "" and whitespace-only names alike, so a
                        // blank name falls through to the "none" text.
                        if (!member.tagName.isNullOrBlank()) {
                            MemberTagView(
                                name = member.tagName,
                                color = member.tagColor,
                                photo = member.tagPhoto,
                            )
                        } else {
                            Text(
                                "ندارد",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // Remembered at this position in the composition, so the dialog flag survives
                    // recomposition. It starts false again whenever the tag section leaves and
                    // re-enters the composition.
                    val showTagEditor = remember { mutableStateOf(false) }
                    OutlinedButton(
                        onClick = remember { TagEditorOpenClick(showTagEditor) },
                        modifier = Modifier.fillMaxWidth(),
                        content = { TagButtonContent(member) },
                    )
                    // The dialog is composed only while the flag is true; onDismiss clears it,
                    // which removes the dialog on the next recomposition.
                    if (showTagEditor.value) {
                        // A missing tag name starts the editor empty and a missing color starts it
                        // at "#5B76F6". Removal is offered only when a non-blank tag name already
                        // exists. The save action also receives canManageTags, which the remove
                        // action does not.
                        MemberTagEditorDialog(
                            memberName = member.name,
                            initialName = member.tagName ?: "",
                            initialColor = member.tagColor ?: "#5B76F6",
                            initialPhoto = member.tagPhoto,
                            canRemove = !member.tagName.isNullOrBlank(),
                            onDismiss = { showTagEditor.value = false },
                            onSave = SaveTagsAction(
                                scope, repository, groupId, member, context, showTagEditor, showMemberMenu, members, canManageTags,
                            ),
                            onRemove = RemoveTagAction(
                                scope, repository, groupId, member, context, showTagEditor, showMemberMenu, members,
                            ),
                        )
                    }
                }
            }
        }
    }
}
