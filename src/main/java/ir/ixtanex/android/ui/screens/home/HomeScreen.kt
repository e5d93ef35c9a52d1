/*
 * Keeps the chat list, user search results and connection status in remembered state, and
 * refreshes the chats each time the screen resumes. homeScreenRefresh fills that state, optionally
 * showing cached chats first. It maps each server preview to a ChatItem through toChatItem, which
 * decrypts encrypted previews. Typing filters the loaded chats by name and, after a pause, also
 * searches users on the server, and both lists share one LazyColumn. The title shows
 * waiting-for-connection first, then syncing, then the plain heading.
 */
package ir.ixtanex.android.ui.screens.home

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.model.User
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.ErrorView
import ir.ixtanex.android.ui.components.LoadingView
import ir.ixtanex.android.ui.navigation.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The chat list with user search, and the way to Profile, Settings, a new group and BotFather. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavHostController) {
    val context = LocalContext.current
    val repository = remember { IxtanexRepository(context) }
    val scope = rememberCoroutineScope()
    val chats = remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val isSyncing = remember { mutableStateOf(false) }
    // Starts true so the title does not show the waiting text before the first fetch has answered.
    val isConnected = remember { mutableStateOf(true) }
    val lastErrorIsNetwork = remember { mutableStateOf(false) }
    val userResults = remember { mutableStateOf<List<User>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    val onChat: (Long) -> Unit = { nav.navigate(Route.Chat.go(it)) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // ON_RESUME is also delivered when the screen first reaches the resumed state after
    // addObserver. This observer therefore handles the first load as well as returns to the
    // screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch {
                refreshOnResume(repository, scope, context, isSyncing, isConnected, lastErrorIsNetwork, chats, error, loading)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }

    // The effect restarts on every query change and cancels the earlier run during its delay. Only
    // a query left unchanged for 300ms reaches the server: typing "ab" then quickly "abc" searches
    // only "abc".
    LaunchedEffect(query) {
        // Old results are cleared at once so they never sit under a newer query. A query with
        // fewer than two characters after trimming leaves the list empty.
        userResults.value = emptyList()
        if (query.trim().length >= 2) {
            delay(300)
            userResults.value = repository.searchUsers(query)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            !isConnected.value -> "در انتظار اتصال..."
                            isSyncing.value -> "در حال به‌روزرسانی..."
                            else -> "گفتگوها"
                        }
                    )
                },
                actions = {
                    IconButton(onClick = { nav.navigate(Route.Profile.path) }) { Icon(Icons.Default.Person, "پروفایل") }
                    IconButton(onClick = { nav.navigate(Route.Settings.path) }) { Icon(Icons.Default.Settings, "تنظیمات") }
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, "بیشتر") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("گروه یا کانال جدید") }, onClick = { menuOpen = false; nav.navigate(Route.CreateGroup.path) })
                        DropdownMenuItem(text = { Text("BotFather") }, onClick = { menuOpen = false; nav.navigate(Route.BotFather.path) })
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                query, { query = it },
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                placeholder = { Text("جستجو") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true
            )
            // A blank query shows every chat. Otherwise names are matched without regard to case
            // against the trimmed query, so " ab" matches "Abc".
            val filtered = chats.value.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
            when {
                // The full-screen loader and error view are used only while no chats are loaded.
                // Once some exist, later loading or errors leave the list in place.
                chats.value.isEmpty() && loading.value -> LoadingView()
                // The error view is skipped while a query is typed, so user search results can
                // still show.
                chats.value.isEmpty() && error.value.isNotEmpty() && query.isBlank() -> ErrorView(error.value) {
                    scope.launch {
                        // Retry passes cacheFirst as false and goes straight to the server.
                        homeScreenRefresh(repository, scope, context, isSyncing, isConnected, lastErrorIsNetwork, chats, error, loading, false)
                    }
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Both builders are invoked directly with this LazyListScope, so their items
                    // join the same list.
                    ChatListContent(filtered, onChat)(this)
                    if (userResults.value.isNotEmpty()) {
                        item {
                            Text(
                                "کاربران",
                                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                        UserListContent(userResults, scope, repository, onChat)(this)
                    }
                }
            }
        }
    }
}

/**
 * Loads the chat list: with [cacheFirst], the locally cached rows show first while the list is
 * still empty; then the server's list replaces them. A failed fetch keeps what is shown.
 */
internal suspend fun homeScreenRefresh(
    repository: IxtanexRepository,
    scope: CoroutineScope,
    context: Context,
    isSyncing: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    lastErrorIsNetwork: MutableState<Boolean>,
    chats: MutableState<List<ChatItem>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    cacheFirst: Boolean
) {
    // The cache is read only when nothing is shown yet, so a resume never replaces server rows
    // with cached ones.
    if (cacheFirst && chats.value.isEmpty()) {
        val cached = repository.getCachedChats()
        if (cached.isNotEmpty()) {
            chats.value = cached.map { toChatItem(repository, it) }
            // loading is cleared as soon as cached rows exist, so the loader gives way to them
            // before the server answers.
            loading.value = false
        }
    }
    isSyncing.value = true
    // An exception is treated like a null result, and both take the failure branch.
    val fresh: List<ChatPreview>? = try { repository.getChats() } catch (_: Exception) { null }
    isSyncing.value = false
    if (fresh != null) {
        chats.value = fresh.map { toChatItem(repository, it) }
        error.value = ""
        isConnected.value = true
        lastErrorIsNetwork.value = false
    } else {
        val detail = repository.lastErrorDetail ?: "خطا در ارتباط با سرور"
        // The detail text decides whether the error counts as a network error. It does when the
        // text contains the word for connection used in the default message, "IOException" or
        // "Connect", so the default message itself counts. For example,
        // "java.net.ConnectException" sets isConnected to false.
        lastErrorIsNetwork.value = detail.contains("ارتباط") || detail.contains("IOException") || detail.contains("Connect")
        isConnected.value = !lastErrorIsNetwork.value
        error.value = detail
    }
    // loading is cleared on both paths, so a failed first load moves from the loader to the error
    // view.
    loading.value = false
}

/** One list row from a server preview; an end-to-end encrypted last message is decrypted when possible. */
private suspend fun toChatItem(repository: IxtanexRepository, c: ChatPreview): ChatItem {
    val envelope = c.prev?.envelope
    // A preview with no envelope, or one that decryptChatPreview returns null for, falls back to
    // the plain content. With no last message at all, text is null.
    val text = envelope?.let { repository.decryptChatPreview(c.id, it, c.lastMessageId) } ?: c.prev?.content
    // The server's 1 flags become booleans, and any other value, such as 0, is false.
    return ChatItem(
        id = c.id, name = c.name, kind = c.kind, profile = c.profile,
        isVerified = c.isVerified == 1, isOfficial = c.isOfficial == 1, isChannel = c.isChannel == 1,
        unread = c.unread, preview = text, time = c.prev?.createdAt, online = c.online,
        badgeName = c.badgeName, badgeIcon = c.badgeIcon, badgeColor = c.badgeColor,
        badgePhoto = c.badgePhoto, badgeDisplay = c.badgeDisplay,
    )
}

/** Users share the list with chats, so their keys are kept apart from chat ids. */
internal fun userKeySelector(u: User): Any = "user_${u.id}"

/** Opens (or starts) the private chat with [u]. */
internal fun userClickAction(scope: CoroutineScope, repo: IxtanexRepository, u: User, onChat: (Long) -> Unit) {
    // If startPv returns null, nothing happens. Otherwise onChat navigates to the returned chat
    // id.
    scope.launch { repo.startPv(u.id)?.let(onChat) }
}
