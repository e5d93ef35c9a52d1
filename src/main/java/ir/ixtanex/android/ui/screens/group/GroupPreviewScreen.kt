/*
 * Shows a group reached from outside by username or id and lets the viewer enter it. load fetches
 * the preview and then either navigates straight to the chat, when the viewer is already a member,
 * or stores the preview for display. The screen picks loading, error or content from three states
 * that load writes. The join and request buttons get action objects that carry the preview and
 * their own busy states, and doJoin and doRequest take those same states. Opening a chat removes
 * the preview route from the back stack.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.model.GroupPreviewInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.ErrorView
import ir.ixtanex.android.ui.components.LoadingView
import ir.ixtanex.android.ui.components.UserAvatar
import ir.ixtanex.android.ui.components.VerifiedTick
import ir.ixtanex.android.ui.navigation.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A group seen from outside (by username or id): members go straight in, others join or ask to. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupPreviewScreen(nav: NavHostController, entry: NavBackStackEntry) {
    // A missing username becomes an empty string and a missing id 0L; both are passed as they are
    // to getGroupPreview.
    val username = entry.arguments?.getString("username").orEmpty()
    val groupId = entry.arguments?.getLong("groupId") ?: 0L
    val ctx = LocalContext.current
    val repo = remember { IxtanexRepository(ctx) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val preview = remember { mutableStateOf<GroupPreviewInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val joining = remember { mutableStateOf(false) }
    val requesting = remember { mutableStateOf(false) }
    val requestSent = remember { mutableStateOf(false) }
    // popUpTo with inclusive removes the preview route and everything above it before the chat is
    // pushed, so back from the chat does not return here.
    val onOpenChat: (Long) -> Unit = { id -> nav.navigate(Route.Chat.go(id)) { popUpTo(Route.GroupPreview.path) { inclusive = true } } }
    // remember keeps a single LoadAction built from the first username, groupId and lambdas; the
    // retry in ErrorView reuses that same instance.
    val reload = remember { LoadAction(scope, repo, username, groupId, onOpenChat, loading, error, preview) }
    // Keyed on Unit, so the first load runs once when the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { reload() }
    Scaffold(topBar = { TopAppBar(title = { PreviewTitleText(preview)() }, navigationIcon = { BackIconButton { nav.popBackStack() }() }) }) { pad ->
        Box(Modifier.padding(pad)) {
            // The states are read into locals so the smart casts in the branches below hold.
            val info = preview.value
            val msg = error.value
            // Loading wins, then the error, then the content. When load navigates a member away,
            // preview stays null, so nothing is drawn here once loading ends.
            when {
                loading.value -> LoadingView()
                msg != null -> ErrorView(msg, reload)
                info != null -> Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    UserAvatar(info.profile, 84, info.isVerified)
                    Text(info.name, style = MaterialTheme.typography.titleMedium)
                    if (!info.username.isNullOrBlank()) {
                        Text("@${info.username}", Modifier.clickable(onClick = CopyUsernameAction(clipboard, info, ctx)), color = MaterialTheme.colorScheme.primary)
                    }
                    Text("${info.memberCount} عضو", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Public groups get a direct join button. Private ones get a request button,
                    // replaced by a sent message once requestSent is true; that flag is only
                    // remembered, so reopening the screen shows the button again.
                    if (info.isPublic) {
                        Button(onClick = JoinAction(scope, preview, joining, repo, onOpenChat, ctx), enabled = !joining.value) { JoinButtonContent(info, joining)(this) }
                    } else if (requestSent.value) {
                        Text("درخواست عضویت ارسال شد", color = MaterialTheme.colorScheme.primary)
                    } else {
                        Button(onClick = RequestAction(scope, preview, requesting, repo, ctx, requestSent), enabled = !requesting.value) { RequestButtonContent(requesting)(this) }
                    }
                }
            }
        }
    }
}

/** Loads the preview; a member is sent straight to the chat. */
internal fun load(
    scope: CoroutineScope, repo: IxtanexRepository, username: String, groupId: Long, onOpenChat: (Long) -> Unit,
    loading: MutableState<Boolean>, error: MutableState<String?>, preview: MutableState<GroupPreviewInfo?>,
) {
    // Loading is raised and any earlier error cleared before the coroutine starts, so a retry
    // shows the spinner rather than the old error.
    loading.value = true
    error.value = null
    scope.launch {
        // A null result is treated as not found.
        val info = repo.getGroupPreview(username, groupId)
        // Cleared before the branch, so it drops on every outcome.
        loading.value = false
        when {
            info == null -> error.value = "گروه پیدا نشد"
            // preview is left as it was, so the member case shows no content.
            info.isMember -> onOpenChat(info.id)
            else -> preview.value = info
        }
    }
}

/** Joins a public group and opens its chat. */
internal fun doJoin(
    scope: CoroutineScope, preview: MutableState<GroupPreviewInfo?>, joining: MutableState<Boolean>,
    repo: IxtanexRepository, onOpenChat: (Long) -> Unit, ctx: Context,
) {
    // Does nothing when no preview is loaded.
    val info = preview.value ?: return
    joining.value = true
    scope.launch {
        val result = repo.joinGroup(info.username, info.id)
        // Cleared before the result is handled, on both outcomes.
        joining.value = false
        // onSuccess hands the Long value to onOpenChat. On failure the exception message is shown,
        // or a fixed fallback when it is null.
        result.onSuccess(onOpenChat).onFailure { Toast.makeText(ctx, it.message ?: "خطا در عضویت", Toast.LENGTH_SHORT).show() }
    }
}

/** Asks to join a private group; the owner approves or rejects the request. */
internal fun doRequest(
    scope: CoroutineScope, preview: MutableState<GroupPreviewInfo?>, requesting: MutableState<Boolean>,
    repo: IxtanexRepository, ctx: Context, requestSent: MutableState<Boolean>,
) {
    // Does nothing when no preview is loaded.
    val info = preview.value ?: return
    requesting.value = true
    scope.launch {
        val result = repo.requestJoinGroup(info.id)
        requesting.value = false
        // requestSent is set only on success, but the toast runs on both outcomes: getOrElse
        // yields the success value itself as the text, or the failure message, or a fixed fallback
        // when that message is null.
        result.onSuccess { requestSent.value = true }
        Toast.makeText(ctx, result.getOrElse { it.message ?: "خطا" }, Toast.LENGTH_SHORT).show()
    }
}
