/*
 * Shows the settings screen for one group or channel and sends its edits through
 * IxtanexRepository. A LaunchedEffect keyed on the group id loads the chat info first. It then
 * loads the member list to work out whether the current user owns or moderates the chat, and after
 * that the invite link and the public flag. Until that chain finishes the screen shows only a
 * spinner. All screen state lives in remembered variables shared by the loader, the two edit
 * dialogs, the photo picker callback and the button handlers. After a successful server call these
 * write the new value straight into that state instead of reloading. The owner and admin flags
 * decide which controls appear, and a missing or private chat gets only a notice.
 */
package ir.ixtanex.android.ui.screens.group

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixtanex.android.ui.components.serverBase
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.GreenTick
import ir.ixtanex.android.ui.components.VerifiedTick
import kotlinx.coroutines.launch

// Group / channel settings: avatar, name, public username, invite link,
// public/private toggle, members, join requests and leaving.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupSettingsScreen(nav: NavHostController, entry: NavBackStackEntry) {
    // If the navigation argument is missing, groupId falls back to 0, and that value is still
    // passed to every repository call below.
    val groupId = entry.arguments?.getLong("groupId") ?: 0L
    val onBack: () -> Unit = { nav.popBackStack() }
    val context = LocalContext.current
    // remember keeps a single repository instance for the life of this composition instead of
    // building a new one on every recomposition.
    val repository = remember { IxtanexRepository(context) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // info stays null until the loader finishes, and stays null for good if the lookup fails; the
    // content area then shows the groups/channels-only notice.
    var info by remember { mutableStateOf<ChatInfo?>(null) }
    var isChannel by remember { mutableStateOf(false) }
    var myId by remember { mutableStateOf(0L) }
    // isOwner and amAdmin start false, so no owner or admin control is shown before loading sets
    // them.
    var isOwner by remember { mutableStateOf(false) }
    var amAdmin by remember { mutableStateOf(false) }
    // inviteLink and inviteLoadingState are kept as whole MutableState objects rather than
    // delegated vars because they are handed to InviteLinkCardContent, which receives the holders
    // themselves.
    val inviteLink = remember { mutableStateOf<String?>(null) }
    val inviteLoadingState = remember { mutableStateOf(false) }
    var showEditUsername by remember { mutableStateOf(false) }
    var usernameDraft by remember { mutableStateOf("") }
    // While saving or savingName is true, the matching dialog ignores dismissal and its confirm
    // button is disabled, so a second request cannot start mid-flight.
    var saving by remember { mutableStateOf(false) }
    var usernameError by remember { mutableStateOf<String?>(null) }
    var showEditName by remember { mutableStateOf(false) }
    var nameDraft by remember { mutableStateOf("") }
    var savingName by remember { mutableStateOf(false) }
    var nameError by remember { mutableStateOf<String?>(null) }
    // A null isPublic means the flag was never fetched (always the case for channels);
    // currentPublic then falls back to chat.isPublic.
    var isPublic by remember { mutableStateOf<Boolean?>(null) }
    var confirmLeave by remember { mutableStateOf(false) }
    var showAddMember by remember { mutableStateOf(false) }
    var showJoinRequests by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the spinner rather than the private-chat notice while
    // info is still null.
    var loading by remember { mutableStateOf(true) }

    // The GetContent launcher hands back a null uri when the user cancels the picker, and in that
    // case nothing happens.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            scope.launch {
                try {
                    @Suppress("DEPRECATION")
                    val bmp = android.provider.MediaStore.Images.Media.getBitmap(
                        context.contentResolver, uri
                    )
                    // The image is forced to exactly 512 by 512 pixels with filtering, so a source
                    // that is not square loses its aspect ratio.
                    val scaled = android.graphics.Bitmap.createScaledBitmap(
                        bmp, 512, 512, true
                    )
                    val out = java.io.ByteArrayOutputStream()
                    // JPEG quality is 82 on the 0–100 scale; the encoded bytes collect in memory
                    // before being written to a file.
                    scaled.compress(
                        android.graphics.Bitmap.CompressFormat.JPEG, 82, out
                    )
                    val bytes = out.toByteArray()
                    // The upload returns the photo path as the token. A failed upload ends the job
                    // silently, with no toast.
                    val file = java.io.File(context.cacheDir, "grp_" + System.currentTimeMillis() + ".jpg")
                    // The cache file is named grp_ plus the millisecond clock plus .jpg, so each
                    // pick writes to its own file.
                    file.writeBytes(bytes)
                    val token = repository.uploadGroupPhoto(groupId, file) ?: return@launch
                    // A token that already starts with "http" is used as-is; anything else is
                    // treated as a server-relative path and prefixed, so "profiles/a.jpg" becomes
                    // serverBase() + "profiles/a.jpg".
                    val avatarUrl = if (token.startsWith("http")) token
                        else serverBase() + token
                    // If the chat info was never loaded, the new avatar is not applied locally.
                    // The upload above has already changed the group photo by then.
                    val cur = info ?: return@launch
                    // Replacing info with a copy triggers recomposition, so the avatar block below
                    // rebuilds its URL and AsyncImage loads the new photo.
                    info = cur.copy(profile = avatarUrl)
                } catch (e: Exception) {
                    // Any failure in decoding, scaling or uploading ends here
                    // with one short generic toast.
                    Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Keyed on groupId, so the whole load runs once per group and restarts if the screen is reused
    // with a different id.
    LaunchedEffect(groupId) {
        val chat = repository.getChatInfo(groupId)
        info = chat
        // For a null or private chat the loader stops here, leaving both role flags false;
        // clearing loading lets the content area show the notice.
        if (chat == null || chat.isPrivate) { loading = false; return@LaunchedEffect }

        isChannel = chat.isChannel
        // myId must be set before the member lookup because the lookup below matches on it.
        myId = chat.myId

        val members = repository.getMembers(groupId)
        // me is null when the member list failed or does not contain the current user; both cases
        // fall through to the chat-level flags.
        val me = members?.members?.firstOrNull { it.id == myId }
        // Ownership holds if either source says so; for example, if getMembers returns null,
        // isOwner becomes chat.isOwner and amAdmin ends up equal to it.
        isOwner = me?.isOwner == true || chat.isOwner
        amAdmin = isOwner || me?.isModerator == true
        // When the member list loads, its isChannel value replaces the one taken from the chat
        // info.
        if (members != null) {
            isChannel = members.isChannel
        }

        // Fetching the invite link may fail; the link then stays empty.
        try {
            // Only the second element of the pair returned for the "get" request is kept as the
            // link.
            inviteLink.value = repository.getInviteLink(groupId, "get")?.second
        } catch (_: Exception) {
            // Ignored
        }
        // The public flag is fetched only for groups; if that call returns null, the value from
        // the chat info is used instead.
        if (!isChannel) {
            isPublic = repository.getGroupIsPublic(groupId) ?: chat.isPublic
        }
        // Cleared last, so the main content appears only after every lookup above has finished.
        loading = false
    }

    // Start or change the public username.
    if (showEditUsername) {
        // Opened from the username row; the title switches between registering and editing
        // depending on whether a username is already stored.
        AlertDialog(
            onDismissRequest = { if (!saving) showEditUsername = false },
            title = {
                Text(
                    if (info?.groupUsername.isNullOrBlank()) "ثبت نام کاربری" else "ویرایش نام کاربری",
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "۴ تا ۲۰ کاراکتر انگلیسی (حروف، اعداد، _ و .). خالی بگذارید تا حذف شود.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Each edit is lowercased and has spaces removed as typed, so "My Group"
                    // becomes "mygroup"; any earlier error is cleared on the next keystroke.
                    OutlinedTextField(
                        value = usernameDraft,
                        onValueChange = {
                            usernameDraft = it.lowercase().replace(" ", "")
                            usernameError = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("نام کاربری") },
                        singleLine = true,
                    )
                    usernameError?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !saving,
                    onClick = {
                        val name = usernameDraft.trim()
                        val valid = name.isEmpty() ||
                            name.length in 4..20 &&
                            name.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' } &&
                            name[0] in 'a'..'z'
                        if (!valid) {
                            // This is reached only for a non-empty name that is not 4–20
                            // characters, uses characters other than English letters, digits, '_'
                            // and '.', or does not start with an English letter. An empty name is
                            // valid and clears the username.
                            usernameError = "نام کاربری معتبر نیست"
                            // For example, "abc" fails on length and "1abcd" fails because it
                            // starts with a digit, while "a.b_1" passes.
                            return@Button
                        }
                        saving = true
                        scope.launch {
                            // Only the success flag of the returned Result is used; the failure's
                            // content is discarded.
                            val saved = repository.setGroupUsername(groupId, name).isSuccess
                            // Reset before branching so the button is enabled again whether the
                            // save worked or not.
                            saving = false
                            // A failure is shown as "username not available" whatever the
                            // actual cause of the failure was.
                            if (saved) {
                                showEditUsername = false
                                // A blank name is stored as null, which hides the username row for
                                // anyone who cannot edit it.
                                info = info?.copy(
                                    groupUsername = name.ifBlank { null },
                                )
                            } else {
                                usernameError = "این نام کاربری در دسترس نیست"
                            }
                        }
                    },
                ) { Text(if (saving) "…" else "تایید") }
            },
            dismissButton = {
                TextButton(
                    enabled = !saving,
                    onClick = { if (!saving) showEditUsername = false },
                ) { Text("انصراف") }
            },
        )
    }

    // Edit the group display name (3-30 chars, owner only).
    if (showEditName) {
        // Opened from the pencil beside the name; the title reads channel or group according to
        // isChannel.
        AlertDialog(
            onDismissRequest = { if (!savingName) showEditName = false },
            title = {
                Text("تغییر نام ${if (isChannel) "کانال" else "گروه"}")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = nameDraft,
                        onValueChange = {
                            if (it.length <= 30) {
                                // An edit that would make the text longer than 30 characters is
                                // dropped entirely, so a long paste leaves the field unchanged
                                // instead of truncating it.
                                nameDraft = it
                                nameError = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("نام جدید") },
                        supportingText = {
                            Text("${nameDraft.length} / 30")
                        },
                        singleLine = true,
                    )
                    nameError?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !savingName && nameDraft.isNotBlank(),
                    onClick = {
                        val newName = nameDraft.trim()
                        if (newName.length !in 3..30) {
                            // The check uses the trimmed text, so "  ab  " enables the button (not
                            // blank) but trims to 2 characters and shows this error.
                            nameError = "نام باید بین ۳ تا ۳۰ کاراکتر باشد"
                            return@Button
                        }
                        savingName = true
                        scope.launch {
                            // Only the trimmed name is sent and, on success, written into info.
                            val saved = repository.updateGroupName(groupId, newName).isSuccess
                            savingName = false
                            if (saved) {
                                info = info?.copy(name = newName)
                                // The dialog closes only on success; on failure it stays open with
                                // the error so the user can retry.
                                showEditName = false
                            } else {
                                nameError = "تغییر نام با خطا مواجه شد"
                            }
                        }
                    },
                ) { Text(if (savingName) "…" else "تایید") }
            },
            dismissButton = {
                TextButton(
                    enabled = !savingName,
                    onClick = { if (!savingName) showEditName = false },
                ) { Text("انصراف") }
            },
        )
    }

    // The top bar title follows isChannel, which may change once the member list has loaded.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isChannel) "تنظیمات کانال" else "تنظیمات گروه") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
                    }
                },
            )
        },
    ) { padding ->
        if (loading) {
            Box(
                Modifier.padding(padding).fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            // return@Scaffold ends the content lambda early, so nothing else is laid out while
            // loading.
            return@Scaffold
        }

        val chat = info
        // Reached after loading when the lookup failed or the chat is private, matching the
        // loader's early exit.
        if (chat == null || chat.isPrivate) {
            Box(
                Modifier.padding(padding).fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { Text("تنظیمات فقط برای گروه/کانال است") }
            return@Scaffold
        }

        // Local isPublic wins once it has been fetched or toggled; otherwise the value from the
        // chat info is used.
        val currentPublic = isPublic ?: chat.isPublic

        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Group/channel avatar — owners can change it here.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Relative profile paths get the server prefix; a null profile falls back to the
                // server's profiles/default.png.
                val avatar = chat.profile
                    ?.let { if (it.startsWith("http")) it else serverBase() + it }
                    ?: serverBase() + "profiles/default.png"
                Box(contentAlignment = Alignment.BottomEnd) {
                    // The click is enabled only for owners; for others the avatar is display-only.
                    AsyncImage(
                        model = avatar,
                        contentDescription = null,
                        modifier = Modifier
                            .size(84.dp)
                            .clip(CircleShape)
                            .clickable(enabled = isOwner) {
                                // The MIME filter limits the picker to images; the result arrives
                                // in the photoPicker callback above.
                                photoPicker.launch("image/*")
                            },
                        contentScale = ContentScale.Crop,
                    )
                    // The small edit badge is drawn over the avatar's bottom-end corner only when
                    // the avatar is clickable.
                    if (isOwner) {
                        Surface(
                            modifier = Modifier.size(24.dp).align(Alignment.BottomEnd),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.primary,
                        ) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = null,
                                modifier = Modifier.padding(4.dp),
                                tint = MaterialTheme.colorScheme.onPrimary,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Name row — owners can rename the group/channel.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        chat.name,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The verified and official marks are independent, so both can appear side by
                    // side.
                    if (chat.isVerified) VerifiedTick(16)
                    if (chat.isOfficial) GreenTick(16)
                    if (isOwner) {
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = "تغییر نام",
                            modifier = Modifier
                                .size(16.dp)
                                .clickable {
                                    // The draft is reset to the saved name and the error cleared
                                    // on every open, so unsaved text from an earlier cancelled
                                    // edit is dropped.
                                    nameDraft = chat.name
                                    nameError = null
                                    showEditName = true
                                },
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                Text(
                    "${chat.memberCount} عضو",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Public username — shown when set, and tappable for the
                // owner so they can start or change it.
                val publicUsername = chat.groupUsername?.takeIf { it.isNotBlank() }
                // Editable only by an owner of a public group or of a channel; for example, the
                // owner of a private group without a username sees no row at all.
                val canEditUsername = isOwner && (currentPublic || isChannel)
                if (publicUsername != null || canEditUsername) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.clickable {
                            // When both apply, editing wins over copying, so an owner with edit
                            // rights never gets the copy action from this row.
                            if (canEditUsername) {
                                usernameDraft = publicUsername.orEmpty()
                                usernameError = null
                                showEditUsername = true
                            } else if (publicUsername != null) {
                                // The copied text includes the @ prefix, matching what the row
                                // displays.
                                clipboard.setText(AnnotatedString("@$publicUsername"))
                                Toast.makeText(context, "کپی شد", Toast.LENGTH_SHORT).show()
                            }
                        },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // With no username set, this row is reachable only when canEditUsername is
                        // true, so the placeholder text always leads to the edit dialog.
                        Text(
                            publicUsername?.let { "@$it" } ?: "ثبت نام کاربری (آیدی)",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        if (canEditUsername) {
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        } else if (publicUsername != null) {
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // The extra hint appears only in the empty-but-editable case, just below the
                    // placeholder.
                    if (publicUsername == null && canEditUsername) {
                        Text(
                            "هنوز آیدی ثبت نشده — برای افزودن ضربه بزنید",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            HorizontalDivider()

            // The invite link card is shown only to owners of groups, never in channels.
            if (!isChannel && isOwner) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    InviteLinkCardContent(inviteLink, clipboard, context, scope, inviteLoadingState, repository, groupId)
                }
            }

            // Admins, meaning owners or moderators, see this toggle for groups only; its label
            // reflects currentPublic.
            if (!isChannel && amAdmin) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The server flips the flag and returns the new value. A failed call
                            // (null) leaves the label as it was and shows no message.
                            repository.togglePublic(groupId)?.let { isPublic = it }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // After a successful toggle, isPublic changes, which also re-evaluates
                    // canEditUsername and can show or hide the username row.
                    Text(if (currentPublic) "تبدیل به گروه خصوصی" else "تبدیل به گروه عمومی")
                }
            }

            // Owner-only: add members and review join requests.
            if (isOwner) {
                // Add-member appears only for groups; the join-requests button appears for owners
                // of both groups and channels.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (!isChannel) {
                        OutlinedButton(
                            onClick = { showAddMember = true },
                            Modifier.weight(1f),
                        ) {
                            Text("افزودن عضو (دکمه‌ای)")
                        }
                    }
                    if (isOwner) {
                        OutlinedButton(
                            onClick = { showJoinRequests = true },
                            Modifier.weight(1f),
                        ) { Text("درخواست‌ها") }
                    }
                }
            }

            // Shown to every member; the label depends on role, with owners deleting and others
            // leaving.
            Button(
                onClick = { confirmLeave = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text(
                    when {
                        isOwner && isChannel -> "حذف کانال"
                        isOwner -> "حذف گروه"
                        isChannel -> "ترک کانال"
                        else -> "ترک گروه"
                    },
                )
            }

            if (showAddMember) {
                // onDone only shows a toast and does not change showAddMember.
                InviteUserDialog(
                    groupId = groupId,
                    onDismiss = { showAddMember = false },
                    onDone = {
                        Toast.makeText(context, "عضو اضافه شد", Toast.LENGTH_SHORT).show()
                    },
                )
            }
            // Closed only through onDismiss, which clears showJoinRequests.
            if (showJoinRequests) {
                JoinRequestsDialog(
                    groupId = groupId,
                    onDismiss = { showJoinRequests = false },
                )
            }

            // Dismissing or confirming both clear confirmLeave first, so the dialog closes before
            // the request runs.
            if (confirmLeave) {
                AlertDialog(
                    onDismissRequest = { confirmLeave = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmLeave = false
                                scope.launch {
                                    // Owners delete and everyone else leaves; a false result shows
                                    // nothing and keeps the user on this screen.
                                    if (if (isOwner) repository.deleteGroup(groupId) else repository.leaveGroup(groupId)) {
                                        Toast.makeText(
                                            context,
                                            if (isOwner) "حذف شد" else "از گروه خارج شدید",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                        // Pops the back stack only after the server confirmed the
                                        // delete or leave.
                                        onBack()
                                    }
                                }
                            },
                        ) {
                            Text(
                                if (isOwner) "حذف گروه" else "ترک گروه",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmLeave = false }) {
                            Text("انصراف")
                        }
                    },
                    title = {
                        Text(if (isOwner) "حذف گروه؟" else "ترک گروه؟")
                    },
                    text = {
                        Text(
                            if (isOwner) {
                                "گروه و همه‌ی محتواهای آن برای همه حذف می‌شود."
                            } else {
                                "با ترک، دیگر پیام‌های این گروه را دریافت نمی‌کنید."
                            },
                        )
                    },
                )
            }
        }
    }
}
