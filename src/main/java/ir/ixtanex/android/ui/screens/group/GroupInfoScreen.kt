/*
 * Builds the info screen for one chat id taken from the navigation arguments. Every piece of
 * screen state lives in remembered MutableState holders. A LaunchedEffect fills chatInfo and
 * members once per groupId, the viewer's role is derived from them on each recomposition, and the
 * same holders are handed to the top bar, the list content and the dialogs. Each dialog is
 * composed only while its show flag is true. The actions passed to a dialog get the flag and busy
 * state they need, so opening, saving and closing all happen by writing those shared states.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Member
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.navigation.Route

/**
 * Info of a group, channel or private chat: the header, the member list with each member's
 * actions, and the username, name, invite, join-request and delete dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(nav: NavHostController, entry: NavBackStackEntry) {
    // A null arguments bundle gives 0L through the elvis. Bundle.getLong also returns 0L for an
    // absent key, so either case reaches the repository as id 0.
    val groupId = entry.arguments?.getLong("groupId") ?: 0L
    val ctx = LocalContext.current
    // remember keeps one repository per composition instead of building a new one on every
    // recomposition.
    val repo = remember { IxtanexRepository(ctx) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Every holder below is remembered, so it survives recomposition and is shared by reference
    // with the header, list, top bar and dialog actions; writes they make are read back here.
    val chatInfo = remember { mutableStateOf<ChatInfo?>(null) }
    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    val isChannel = remember { mutableStateOf(false) }
    val canRestrict = remember { mutableStateOf(false) }
    val canManageTags = remember { mutableStateOf(false) }
    // Null means no local value yet. GroupInfoHeader then falls back to chatInfo's own isPublic
    // flag.
    val isPublic = remember { mutableStateOf<Boolean?>(null) }
    val avatarViewerUrl = remember { mutableStateOf<String?>(null) }
    val usernameDraft = remember { mutableStateOf("") }
    val usernameError = remember { mutableStateOf<String?>(null) }
    val showUsernameDialog = remember { mutableStateOf(false) }
    val savingUsername = remember { mutableStateOf(false) }
    val nameDraft = remember { mutableStateOf("") }
    val nameError = remember { mutableStateOf<String?>(null) }
    val showNameDialog = remember { mutableStateOf(false) }
    val savingName = remember { mutableStateOf(false) }
    val showInviteUser = remember { mutableStateOf(false) }
    val showJoinRequests = remember { mutableStateOf(false) }
    val showPvMenu = remember { mutableStateOf(false) }
    val blockBusy = remember { mutableStateOf(false) }
    val blockable = remember { mutableStateOf(false) }
    val blockedByMe = remember { mutableStateOf(false) }
    // Stays 0L until chat info loads, and it is passed to the top bar actions as it stands.
    val otherId = remember { mutableStateOf(0L) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deleteBusy = remember { mutableStateOf(false) }
    // GetContent takes a MIME type string and yields a Uri or null. The result goes to
    // PickGroupPhotoHandler, which gets chatInfo among its arguments.
    val pickGroupPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), PickGroupPhotoHandler(scope, ctx, repo, groupId, chatInfo))

    // Keyed on groupId, so both loads rerun, and a running one is cancelled, if the screen is
    // shown for another id. Members load only after chat info returns, and a null result leaves
    // the earlier state untouched.
    LaunchedEffect(groupId) {
        repo.getChatInfo(groupId)?.let { info ->
            chatInfo.value = info
            isChannel.value = info.isChannel
            blockable.value = info.blockable
            blockedByMe.value = info.blockedByMe
            otherId.value = info.otherId
        }
        repo.getMembers(groupId)?.let { m ->
            members.value = m.members
            // isChannel is written by both loads. The members response comes second, so its value
            // wins when both succeed.
            isChannel.value = m.isChannel
            canRestrict.value = m.canRestrict
            canManageTags.value = m.canManageTags
        }
    }

    val info = chatInfo.value
    val isPv = info?.isPrivate == true
    // Before info loads, myId is 0L, so me matches only a member whose id is 0.
    val myId = info?.myId ?: 0L
    val me = members.value.firstOrNull { it.id == myId }
    // Either source can make the viewer owner, but a private chat never does. Example: info with
    // isOwner=true while members is still empty gives true; isPv=true gives false whatever the
    // flags.
    val isOwner = !isPv && (me?.isOwner == true || info?.isOwner == true)
    val isModerator = !isPv && me?.isModerator == true
    val amAdmin = isOwner || isModerator
    val onBack: () -> Unit = { nav.popBackStack() }
    // Null for private chats, which hides the header's settings button; otherwise it navigates to
    // the settings route for this id.
    val onOpenSettings: (() -> Unit)? = if (isPv) null else { { nav.navigate(Route.GroupSettings.go(groupId)) } }
    // Built anew on each recomposition. Before info loads it gets a default-constructed ChatInfo.
    val onEditName = EditNameAction(info ?: ChatInfo(), nameDraft, nameError, showNameDialog)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { GroupInfoTitle(isPv, isChannel) },
                navigationIcon = { GroupInfoBackButton(onBack) },
                actions = { TopBarActions(isPv, onOpenSettings, showPvMenu, blockBusy, blockable, otherId, blockedByMe, scope, repo, ctx, showDeleteConfirm) },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.padding(pad).padding(horizontal = 16.dp),
            content = GroupInfoListContent(
                chatInfo, isOwner, onOpenSettings, amAdmin, avatarViewerUrl, pickGroupPhoto, members, isPublic, isChannel,
                clipboard, ctx, usernameDraft, usernameError, showUsernameDialog, showInviteUser, showJoinRequests,
                amAdmin, myId, isModerator, canRestrict, scope, repo, groupId, canManageTags, onEditName,
            ),
        )
    }

    // Outside taps and the cancel button both go through DismissUsernameDialogAction, which also
    // receives savingUsername.
    if (showUsernameDialog.value) {
        AlertDialog(
            onDismissRequest = DismissUsernameDialogAction(savingUsername, showUsernameDialog),
            title = { Text("نام کاربری") },
            text = {
                Column {
                    // Edits go to UsernameChangeAction, which gets both the draft and its error
                    // state.
                    OutlinedTextField(usernameDraft.value, UsernameChangeAction(usernameDraft, usernameError), label = { Text("نام کاربری") }, singleLine = true)
                    // The error line appears under the field only while usernameError is non-null.
                    usernameError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(
                    onClick = SaveUsernameAction(scope, savingUsername, usernameError, repo, groupId, ctx, usernameDraft, showUsernameDialog, chatInfo, isChannel, isPublic),
                    enabled = !savingUsername.value,
                ) { SaveUsernameButtonContent(savingUsername)(this) }
            },
            dismissButton = { TextButton(onClick = DismissUsernameDialogAction(savingUsername, showUsernameDialog)) { Text("انصراف") } },
        )
    }
    // Save is enabled only while not saving and while the draft is non-blank, so an empty or
    // spaces-only name cannot be submitted from the button.
    if (showNameDialog.value) {
        AlertDialog(
            onDismissRequest = DismissNameDialogAction(savingName, showNameDialog),
            title = { Text("تغییر نام") },
            text = {
                Column {
                    // NameCounterText reads the same nameDraft, so the supporting text follows
                    // each edit.
                    OutlinedTextField(nameDraft.value, NameChangeHandler(nameDraft, nameError), label = { Text("نام جدید") }, supportingText = { NameCounterText(nameDraft)() }, singleLine = true)
                    nameError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(
                    onClick = SaveNameAction(scope, savingName, nameError, repo, groupId, ctx, nameDraft, showNameDialog, chatInfo),
                    enabled = !savingName.value && nameDraft.value.isNotBlank(),
                ) { SaveNameButtonContent(savingName)(this) }
            },
            dismissButton = { TextButton(onClick = DismissNameDialogAction(savingName, showNameDialog)) { Text("انصراف") } },
        )
    }
    // Each dismiss helper gets the same show flag that the header's invite and join-request
    // buttons set to true.
    if (showInviteUser.value) InviteUserDialog(groupId, onDismiss = InviteUserDismiss(showInviteUser), onDone = InviteSentToast(ctx))
    if (showJoinRequests.value) JoinRequestsDialog(groupId, onDismiss = JoinRequestsDismiss(showJoinRequests))
    // The confirm button is disabled while deleteBusy is true. DeleteChatAction raises it before
    // launching and clears it when the repository call returns, and on success it closes this
    // dialog and pops back twice.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = DismissDeleteConfirmAction(deleteBusy, showDeleteConfirm),
            title = { Text("حذف گفت‌وگو؟") },
            confirmButton = {
                TextButton(onClick = DeleteChatAction(scope, deleteBusy, repo, groupId, ctx, onBack, showDeleteConfirm), enabled = !deleteBusy.value) {
                    // DeleteButtonLabel reads deleteBusy, so the label follows the busy state.
                    DeleteButtonLabel(deleteBusy)
                }
            },
            dismissButton = { TextButton(onClick = DismissDeleteConfirmAction(deleteBusy, showDeleteConfirm)) { Text("انصراف") } },
        )
    }
}
