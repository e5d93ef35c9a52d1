/*
 * Fills a lazy list with an optional header item built from the current chat info, a fixed title
 * item, then one item per member. It is a function object over LazyListScope, so a caller passes
 * an instance as list content. The shared MutableState fields are read each time it is invoked,
 * and the holders themselves are handed on to GroupInfoHeader and GroupMemberItem.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

internal class GroupInfoListContent(
    private val chatInfo: MutableState<ChatInfo?>,
    private val isOwner: Boolean,
    private val onOpenSettings: (() -> Unit)?,
    private val canInvite: Boolean,
    private val avatarViewerUrl: MutableState<String?>,
    private val pickGroupPhoto: ManagedActivityResultLauncher<String, Uri?>,
    private val members: MutableState<List<Member>>,
    private val isPublic: MutableState<Boolean?>,
    private val isChannel: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val usernameDraft: MutableState<String>,
    private val usernameError: MutableState<String?>,
    private val showUsernameDialog: MutableState<Boolean>,
    private val showInviteUser: MutableState<Boolean>,
    private val showJoinRequests: MutableState<Boolean>,
    private val amAdmin: Boolean,
    private val myId: Long,
    private val isModerator: Boolean,
    private val canRestrict: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val canManageTags: MutableState<Boolean>,
    private val onEditName: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Reading the value once into a local lets the null check smart-cast it, and gives the
        // header one consistent snapshot.
        val chatInfo = this.chatInfo.value
        // When chat info is still null, no header is added and the list starts at the title item.
        if (chatInfo != null) {
            lazyListScope.item(
                content = { GroupInfoHeader(chatInfo, isOwner, onOpenSettings, canInvite, avatarViewerUrl, pickGroupPhoto, members, this@GroupInfoListContent.chatInfo, isPublic, isChannel, clipboard, ctx, usernameDraft, usernameError, showUsernameDialog, showInviteUser, showJoinRequests, onEditName)(this) }
            )
        }
        lazyListScope.item(content = MembersTitleItem)
        // The list is captured once, so the item count and every index lookup use the same
        // snapshot and idx stays below its size.
        val memberList = members.value
        // A null key and a contentType of null mean items are identified by position only: with
        // three members the indices are 0, 1 and 2, and removing one shifts the identity of those
        // after it.
        lazyListScope.items(
            memberList.size,
            null,
            { null },
        ) { idx -> GroupMemberItem(memberList, amAdmin, myId, isModerator, isOwner, canRestrict, isChannel, scope, repo, groupId, ctx, members, canManageTags)(idx) }
    }
}
