/*
 * Builds the app's navigation host and, around it, an incoming-call alert that floats over every
 * screen. A remembered repository is polled every 1200 ms for incoming calls while the current
 * route is neither a call screen nor login/register, and the first call whose id is not in the
 * dismissed set becomes incoming. That state drives both a ringtone-and-vibration effect and a
 * full-screen card. The card's buttons pass the call, the coroutine scope, the repository and
 * setters for dismissed and incoming to dismissCall or acceptCall. Routes and their slide and fade
 * transitions are declared in one NavHost, where register success and logout clear the whole back
 * stack.
 */
package ir.ixtanex.android.ui.navigation

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import ir.ixtanex.android.MainActivity
import ir.ixtanex.android.data.model.IncomingCall
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.components.GlobalErrorHost
import ir.ixtanex.android.ui.components.serverBase
import ir.ixtanex.android.ui.screens.auth.LoginScreen
import ir.ixtanex.android.ui.screens.auth.RegisterScreen
import ir.ixtanex.android.ui.screens.botfather.BotFatherScreen
import ir.ixtanex.android.ui.screens.call.CallScreen
import ir.ixtanex.android.ui.screens.chat.ChatScreen
import ir.ixtanex.android.ui.screens.group.CreateGroupScreen
import ir.ixtanex.android.ui.screens.group.GroupInfoScreen
import ir.ixtanex.android.ui.screens.group.GroupPreviewScreen
import ir.ixtanex.android.ui.screens.group.GroupSettingsScreen
import ir.ixtanex.android.ui.screens.home.HomeScreen
import ir.ixtanex.android.ui.screens.profile.ProfileScreen
import ir.ixtanex.android.ui.screens.settings.SettingsScreen
import ir.ixtanex.android.ui.screens.share.ShareScreen
import kotlinx.coroutines.delay

@Composable
fun AppNavGraph(nav: NavHostController, start: String) {
    val context = LocalContext.current
    // Remembered so a single repository instance serves the error host, the polling loop and both
    // call buttons for as long as this composable stays in composition.
    val repo = remember { IxtanexRepository(context) }
    var incoming by remember { mutableStateOf<IncomingCall?>(null) }
    val scope = rememberCoroutineScope()
    // Observed as state, so every navigation recomposes this function and recomputes inCall and
    // onAuth, which restarts the keyed effects below.
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // This compares the route pattern, not the filled-in path, so any destination whose pattern
    // begins with "call" counts as being on the call screen.
    val inCall = currentRoute?.startsWith("call") == true
    val onAuth = currentRoute == Route.Login.path || currentRoute == Route.Register.path
    // Holds the callIds that the poll must skip so they do not pop up again. Callbacks handed to
    // both button handlers can replace it, and the poll prunes it.
    var dismissed by remember { mutableStateOf(setOf<Long>()) }

    // در صفحهٔ تماس یا ورود/ثبت‌نام، تماس ورودی نمایش‌داده‌شده پاک می‌شود.
    LaunchedEffect(inCall, onAuth) {
        if (inCall || onAuth) incoming = null
    }

    // polling for incoming calls (فقط خارج از صفحهٔ تماس و ورود/ثبت‌نام)
    LaunchedEffect(inCall, onAuth) {
        // The inCall and onAuth values are fixed for each run of this effect. When either changes,
        // the loop is cancelled and started again with the new values.
        while (true) {
            try {
                if (inCall || onAuth) {
                    if (incoming != null) incoming = null
                } else {
                    // Any exception from the fetch or the filtering is swallowed by the catch
                    // below, and the loop simply tries again after the delay.
                    val calls = repo.getIncomingCalls()
                    val visible = calls.filter { it.callId !in dismissed }
                    // Only the id is compared. For example, if incoming is call 5 and the first
                    // visible call is still 5, nothing is written. If incoming is 5 and no calls
                    // are visible, incoming becomes null.
                    val shouldUpdate = incoming?.callId != visible.firstOrNull()?.callId
                    if (shouldUpdate) {
                        incoming = visible.firstOrNull()
                    }
                    // برای جلوگیری از رشد بی‌پایان: تگ‌های مربوط به تماس‌های دیگر پاک شوند
                    if (dismissed.isNotEmpty()) {
                        val activeIds = calls.map { it.callId }.toSet()
                        // This keeps only ids the server still reports. For example, dismissed {3,
                        // 7} with calls {7, 9} becomes {7}, and an empty fetch result empties the
                        // set.
                        dismissed = dismissed.filter { it in activeIds }.toSet()
                    }
                }
            } catch (_: Exception) {}
            // The delay sits outside the try, so a cancellation while waiting ends the loop
            // instead of being caught.
            delay(1200)
        }
    }

    // نمایش سراسری خطاها
    Box(Modifier.fillMaxSize()) {
        // Box children are drawn in order, so the NavHost and the alert overlay that follow are
        // drawn above whatever this host draws.
        GlobalErrorHost(repo)
        val slideAnim = tween<IntOffset>(durationMillis = 260)
        val fadeAnim = tween<Float>(durationMillis = 260)
        // Forward navigation slides and fades the new screen in while the old one only fades out.
        // Back navigation fades the revealed screen in and slides the top screen out. All four
        // transitions take 260 ms.
        NavHost(
            navController = nav,
            startDestination = start,
            enterTransition = { slideInHorizontally(slideAnim, initialOffsetX = ::enterSlideOffset) + fadeIn(fadeAnim) },
            exitTransition = { fadeOut(fadeAnim) },
            popEnterTransition = { fadeIn(fadeAnim) },
            popExitTransition = { slideOutHorizontally(slideAnim, targetOffsetX = ::exitSlideOffset) + fadeOut(fadeAnim) },
        ) {
            composable(Route.Login.path) { LoginScreen(nav) }
            composable(Route.Register.path) {
                RegisterScreen(
                    onSuccess = { nav.navigate(Route.Home.path) { popUpTo(nav.graph.id) { inclusive = true } } },
                    onLogin = { nav.navigate(Route.Login.path) { popUpTo(Route.Register.path) { inclusive = true }; launchSingleTop = true } }
                )
            }
            composable(Route.Home.path) { HomeScreen(nav) }
            // groupId has no default, so this route needs a numeric id in its path.
            composable(Route.Chat.path, arguments = listOf(navArgument("groupId") { type = NavType.LongType })) { ChatScreen(nav, it) }
            composable(
                Route.GroupPreview.path,
                arguments = listOf(
                    navArgument("username") { type = NavType.StringType; defaultValue = "" },
                    navArgument("groupId") { type = NavType.LongType; defaultValue = 0L }
                )
            ) { GroupPreviewScreen(nav, it) }
            composable(Route.CreateGroup.path) { CreateGroupScreen(nav) }
            composable(Route.GroupInfo.path, arguments = listOf(navArgument("groupId") { type = NavType.LongType })) { GroupInfoScreen(nav, it) }
            composable(Route.GroupSettings.path, arguments = listOf(navArgument("groupId") { type = NavType.LongType })) { GroupSettingsScreen(nav, it) }
            composable(Route.Share.path) {
                // The share MainActivity kept (cold start, after login, or a new intent); done or cancelled goes home.
                val pending = remember { MainActivity.consumePendingShare() }
                val home = { nav.navigate(Route.Home.path) { popUpTo(Route.Share.path) { inclusive = true }; launchSingleTop = true } }
                // Without a pending share, the LaunchedEffect keyed on Unit navigates home exactly
                // once instead of on every recomposition.
                if (pending != null) ShareScreen(pending, onDone = home, onCancel = home) else LaunchedEffect(Unit) { home() }
            }
            composable(Route.Profile.path) {
                ProfileScreen(
                    onBack = { nav.popBackStack() },
                    onLogout = { nav.navigate(Route.Login.path) { popUpTo(nav.graph.id) { inclusive = true } } },
                    onSettings = { nav.navigate(Route.Settings.path) },
                    onOpenChat = { nav.navigate(Route.Chat.go(it)) }
                )
            }
            composable(Route.Settings.path) { SettingsScreen(onBack = { nav.popBackStack() }) }
            composable(
                Route.Call.path,
                arguments = listOf(
                    navArgument("groupId") { type = NavType.LongType },
                    navArgument("type") { type = NavType.StringType },
                    navArgument("callId") { type = NavType.LongType; defaultValue = 0L }
                )
            ) { CallScreen(nav, it) }
            composable(Route.BotFather.path) { BotFatherScreen(nav) }
        }

        // === Incoming call alert (Card overlay + ringtone) ===
        // زنگ و ویبره فقط وقتی پخش می‌شود که تماس ورودی هست و در صفحهٔ تماس نیستیم.
        val showAlert = incoming != null && !inCall
        // A new call id or a change in inCall disposes the previous run, which stops whatever that
        // run started before a new alert may begin.
        DisposableEffect(incoming?.callId, inCall) {
            // These locals are captured by onDispose. If nothing was started they stay null, and
            // stopIncomingAlert receives nulls.
            var ringtone: android.media.Ringtone? = null
            var vibrator: android.os.Vibrator? = null
            if (!inCall && incoming != null) {
                // The two values returned by startIncomingAlert are destructured and stored in the
                // locals for disposal.
                startIncomingAlert(context).let { (r, v) -> ringtone = r; vibrator = v }
            }
            onDispose { stopIncomingAlert(ringtone, vibrator) }
        }

        if (showAlert) {
            incoming?.let { inc ->
                // overlay تمام صفحه برای یادآوری تماس ورودی
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        modifier = Modifier.widthIn(max = 360.dp).wrapContentWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1C2233)),
                        elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
                    ) {
                        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                Modifier.size(84.dp).clip(CircleShape).background(Color(0xFF5B76F6)),
                                contentAlignment = Alignment.Center
                            ) {
                                val profile = inc.peer?.profile
                                if (!profile.isNullOrBlank()) {
                                    coil.compose.AsyncImage(
                                        model = if (profile.startsWith("http")) profile else "${serverBase()}$profile",
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                                        contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                                    )
                                } else {
                                    Text(
                                        text = (inc.peer?.fullname?.take(1)?.uppercase() ?: "؟"),
                                        color = Color.White, style = MaterialTheme.typography.headlineMedium
                                    )
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                            // This falls back from fullname to username to a fixed label. Only
                            // null triggers a fallback, so an empty fullname is shown as it is.
                            Text(inc.peer?.fullname ?: inc.peer?.username ?: "تماس ورودی", color = Color.White, style = MaterialTheme.typography.titleMedium)
                            inc.peer?.username?.takeIf { it.isNotBlank() }?.let {
                                Text("@$it", color = Color(0xFFAAB3C5), style = MaterialTheme.typography.bodySmall)
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(
                                if (inc.callType == "video") "تماس تصویری..." else "تماس صوتی...",
                                color = Color(0xFFAAB3C5), style = MaterialTheme.typography.bodySmall
                            )
                            Spacer(Modifier.height(18.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically) {
                                FilledIconButton(
                                    modifier = Modifier.size(62.dp), shape = CircleShape,
                                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFEF4444)),
                                    onClick = { dismissCall(inc, scope, { dismissed = it }, repo) { incoming = it } }
                                ) { Icon(Icons.Default.CallEnd, contentDescription = "رد", tint = Color.White) }
                                FilledIconButton(
                                    modifier = Modifier.size(62.dp), shape = CircleShape,
                                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFF22C55E)),
                                    onClick = {
                                        acceptCall(inc, scope, nav, repo, { dismissed = it }) { incoming = it }
                                    }
                                ) { Icon(Icons.Default.Phone, contentDescription = "پاسخ", tint = Color.White) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Forward navigation brings the new screen in from the left, the trailing side of a right-to-left layout. */
internal fun enterSlideOffset(fullWidth: Int): Int = -fullWidth

/** Going back slides the top screen out the same way it came in. */
internal fun exitSlideOffset(fullWidth: Int): Int = -fullWidth
