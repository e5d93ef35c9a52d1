/*
 * Routes incoming intents for a chat app: share intents become a PendingShare, and notification
 * extras or app and web links become navigation to chat, call, private chat, group preview or
 * login screens. onCreate reads the stored session synchronously to pick the start route, restores
 * API cookies and parks any share in the companion's staticPendingShare for whichever screen
 * consumes it. Deep links are handled in handleCallIntent, which needs navControllerRef to be
 * attached and queues the URL for after login when there is no session. onNewIntent repeats share
 * extraction and link handling for intents delivered to the running activity, waiting briefly for
 * navigation to be attached.
 */
package ir.ixtanex.android

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.local.loadSession
import ir.ixtanex.android.data.model.GroupPreviewInfo
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.service.NotificationHelper
import ir.ixtanex.android.ui.navigation.Route
import ir.ixtanex.android.ui.screens.share.PendingShare
import ir.ixtanex.android.utils.GlobalCrashHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : FragmentActivity() {

    /**
     * Process-wide slot that lets a share survive the trip through login: it is written here and
     * read once by whichever screen calls consumePendingShare.
     */
    companion object {
        @Volatile
        internal var staticPendingShare: PendingShare? = null

        /**
         * Read-and-clear: the first call returns the stored share and empties the slot, so a
         * second call returns null and the same share is not opened twice.
         */
        fun consumePendingShare(): PendingShare? {
            val s = staticPendingShare
            staticPendingShare = null
            return s
        }
    }

    /**
     * Navigation controller assigned from outside this class once the Compose host exists; while
     * it is null, handleCallIntent returns without navigating and onNewIntent polls for it.
     */
    internal var navControllerRef: NavHostController? = null
    private var pendingShare: PendingShare? = null

    /**
     * Registered as a field initializer so it exists before the activity starts, as the result API
     * requires; the callback ignores whether permission was granted and attempts FCM registration
     * either way.
     */
    private val notifPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { registerFcmIfNeeded() }

    /**
     * Returns null for anything other than ACTION_SEND or ACTION_SEND_MULTIPLE, so ordinary
     * launches and deep links never become shares.
     */
    private fun extractShareIntent(intent: Intent?): PendingShare? {
        if (intent == null) return null
        val action = intent.action ?: return null
        val type = intent.type
        return when (action) {
            Intent.ACTION_SEND -> {
                // On API 33 and later the typed getParcelableExtra overload is used; older
                // releases use the untyped call and a safe cast, so a non-Uri stream yields null
                // instead of throwing.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
                }
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // A single send is kept if it has either a stream or non-blank text, so a
                // text-only share becomes PendingShare(text, emptyList(), type).
                if (uri == null && text.isNullOrBlank()) null
                else PendingShare(text, listOfNotNull(uri), type)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                // For multiple sends only the stream list decides: with no URIs the share is
                // dropped even if EXTRA_TEXT is present.
                if (uris.isNullOrEmpty()) null else PendingShare(text, uris, type)
            }
            else -> null
        }
    }

    /** نوتیف FCM با payload `group_id` / `call_id` / `call_type` و deep linkهای چاپار */
    internal fun handleCallIntent(intent: Intent?) {
        if (intent == null) return
        var chatId: Long? = null
        var callId: Long? = null
        try {
            val data = intent.data
            val urlStr = data?.toString() ?: ""
            // Each value is read from the parsed query first, then by regex over the whole URL
            // string, so a value outside the query, such as "...#group_id=5", still gives 5.
            val groupIdFromData = data?.getQueryParameter("group_id")?.toLongOrNull()
                ?: Regex("""group_id=(\d+)""").find(urlStr)?.groupValues?.getOrNull(1)?.toLongOrNull()
            val tokenFromData = data?.getQueryParameter("token")
                ?: data?.getQueryParameter("invite_token")
                ?: Regex("""token=([A-Za-z0-9_-]+)""").find(urlStr)?.groupValues?.getOrNull(1)
            val pvUserId = data?.getQueryParameter("user_id")?.toLongOrNull()
                ?: data?.getQueryParameter("userId")?.toLongOrNull()
                ?: Regex("""user_id=(\d+)""").find(urlStr)?.groupValues?.getOrNull(1)?.toLongOrNull()

            val path = data?.path ?: ""
            val host = data?.host ?: ""
            val scheme = data?.scheme ?: ""
            // Only links on these two hosts or with this scheme enter the link branches below;
            // other intents go straight to the extras-based handling.
            val ixtanexLink = host == "web.ixtanex.ir" || host == "ixtanex.ir" || scheme == "ixtanex"

            val lastFromPath = Regex("").find(path)?.groupValues?.getOrNull(1)
                ?: Regex("").find(path)?.groupValues?.getOrNull(1)
            val pvUsername = data?.getQueryParameter("username")
                ?: Regex("""username=([^&]+)""").find(urlStr)?.groupValues?.getOrNull(1)?.let { Uri.decode(it) }
                ?: lastFromPath?.let { Uri.decode(it) }

            // The link's group_id wins over notification extras; longExtra tries the three key
            // spellings in order.
            chatId = groupIdFromData
                ?: longExtra(intent, "group_id", "chat_id", "groupId")
            val callType = intent.getStringExtra("call_type")
                ?: intent.getStringExtra("callType")
            callId = longExtra(intent, "call_id", "callId")
            // Without an attached NavHostController nothing is navigated and the notification
            // cancellation at the end is also skipped.
            val nav = navControllerRef ?: return
            // Branches are tried in order and the first match returns, so a URL containing both
            // "join" and "start_pv" with a token is treated as a join link.
            if (ixtanexLink && data != null) {
                val segLast = path.trim(*charArrayOf()).split(*charArrayOf()).lastOrNull() ?: ""
                val webAppShell = segLast == "" || segLast == "" || urlStr.contains("") || urlStr.contains("")
                // A URL counts as a group page when its last path segment is "group" or
                // "group.php", or when those strings appear anywhere in it.
                val groupShell = segLast == "group" || segLast == "group.php" || urlStr.contains("group?") || urlStr.contains("group.php")

                // لینک join با token — اگر لاگین نبود، pending و رفتن به صفحهٔ ورود
                if (tokenFromData != null && tokenFromData.isNotBlank() && (path.contains("join") || urlStr.contains("join"))) {
                    val tok = tokenFromData.trim()
                    if (tok.isNotBlank()) {
                        if (!isLoggedInSync(this@MainActivity)) {
                            queuePendingAndGoLogin(this@MainActivity, nav, urlStr)
                            return
                        }
                        // Joining is a network call, so it runs in lifecycleScope and navigates
                        // only after the repository returns a group id; a null id shows an
                        // invalid-invite toast.
                        lifecycleScope.launch {
                            try {
                                val repo = IxtanexRepository(this@MainActivity)
                                val gid = repo.joinByToken(tok)
                                if (gid != null) {
                                    nav.navigate(Route.Chat.go(gid))
                                } else {
                                    Toast.makeText(this@MainActivity, "لینک دعوت نامعتبر است", Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                Log.w("MainActivity", "joinByToken failed", e)
                            }
                        }
                        return
                    }
                } else if (!pvUsername.isNullOrBlank() && (path.contains("start_pv") || urlStr.contains("start_pv"))) {
                    // ── لینک‌های start_pv → مکالمهٔ خصوصی
                    val username = pvUsername.trim().removePrefix("@")
                    if (username.isNotBlank()) {
                        if (!isLoggedInSync(this@MainActivity)) {
                            queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                        }
                        lifecycleScope.launch {
                            try {
                                val repo = IxtanexRepository(this@MainActivity)
                                val gid = repo.startPvByUsername(username)
                                if (gid != null) nav.navigate(Route.Chat.go(gid))
                                else Toast.makeText(this@MainActivity, "کاربر یافت نشد", Toast.LENGTH_SHORT).show()
                            } catch (_: Exception) {}
                        }
                        return
                    }
                } else if (pvUserId != null && pvUserId != 0L && (path.contains("start_pv") || urlStr.contains("start_pv"))) {
                    if (!isLoggedInSync(this@MainActivity)) {
                        queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                    }
                    lifecycleScope.launch {
                        try {
                            val repo = IxtanexRepository(this@MainActivity)
                            val gid = repo.startPv(pvUserId)
                            if (gid != null) nav.navigate(Route.Chat.go(gid))
                            else Toast.makeText(this@MainActivity, "کاربر یافت نشد", Toast.LENGTH_SHORT).show()
                        } catch (_: Exception) {}
                    }
                    return
                } else if (groupIdFromData != null && (path.contains("chat") || urlStr.contains("chat"))) {
                    // ── لینک‌های chat با group_id → باز کردن گفتگو
                    if (!isLoggedInSync(this@MainActivity)) {
                        queuePendingAndGoLogin(this@MainActivity, nav, urlStr)
                        return
                    }
                    nav.navigate(Route.Chat.go(groupIdFromData)); return
                } else if (!pvUsername.isNullOrBlank() && (webAppShell || lastFromPath != null)) {
                    // ── نام کاربری: گروه → پیش‌نمایش، در غیر این صورت مکالمهٔ خصوصی
                    val username = pvUsername.trim().removePrefix("@")
                    if (username.isNotBlank()) {
                        if (!isLoggedInSync(this@MainActivity)) {
                            queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                        }
                        lifecycleScope.launch {
                            try {
                                val repo = IxtanexRepository(this@MainActivity)
                                if (repo.resolveMention(username) == "group") {
                                    openGroupPreviewDeepLink(this@MainActivity, nav, username, 0)
                                } else {
                                    val gid = repo.startPvByUsername(username)
                                    if (gid != null) nav.navigate(Route.Chat.go(gid)) else Toast.makeText(this@MainActivity, "کاربر یافت نشد", Toast.LENGTH_SHORT).show()
                                }
                            } catch (_: Exception) {}
                        }
                        return
                    }
                } else if (!pvUsername.isNullOrBlank() && groupShell) {
                    val username = pvUsername.trim().removePrefix("@")
                    if (username.isNotBlank()) {
                        if (!isLoggedInSync(this@MainActivity)) {
                            queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                        }
                        lifecycleScope.launch {
                            try {
                                openGroupPreviewDeepLink(this@MainActivity, nav, username, 0)
                            } catch (_: Exception) { }
                        }
                        return
                    }
                } else if (groupIdFromData != null && groupShell) {
                    if (!isLoggedInSync(this@MainActivity)) {
                        queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                    }
                    lifecycleScope.launch {
                        try {
                            openGroupPreviewDeepLink(this@MainActivity, nav, "", groupIdFromData)
                        } catch (_: Exception) { }
                    }
                    return
                } else if (path.contains("invite") && groupIdFromData != null) {
                    // /invite/ با group_id → مستقیم چت
                    if (!isLoggedInSync(this@MainActivity)) {
                        queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                    }
                    nav.navigate(Route.Chat.go(groupIdFromData)); return
                } else if (path.contains("join") && tokenFromData == null) {
                    // /join/TOKEN وقتی token در query نبود
                    val tok = data.lastPathSegment?.trim()
                    if (!tok.isNullOrBlank() && tok.length >= 6) {
                        if (!isLoggedInSync(this@MainActivity)) {
                            queuePendingAndGoLogin(this@MainActivity, nav, urlStr); return
                        }
                        lifecycleScope.launch {
                            val repo = IxtanexRepository(this@MainActivity)
                            val gid = repo.joinByToken(tok)
                            if (gid != null) nav.navigate(Route.Chat.go(gid))
                        }
                        return
                    }
                }
                // دامنه‌های چاپار با group_id → چت
                if (host == "web.ixtanex.ir" || host == "ixtanex.ir") {
                    groupIdFromData?.let {
                        if (isLoggedInSync(this@MainActivity)) {
                            nav.navigate(Route.Chat.go(it)); return
                        }
                        // اگر لاگین نشده، بعد از لاگین
                        queuePendingAndGoLogin(this@MainActivity, nav, urlStr)
                        return
                    }
                }
            }
            when {
                chatId != null && chatId != 0L -> {
                    if (callType != null) nav.navigate(Route.Call.go(chatId, callType, callId))
                    else nav.navigate(Route.Chat.go(chatId))
                }
                groupIdFromData != null -> nav.navigate(Route.Chat.go(groupIdFromData))
                // لینک ناشناختهٔ چاپار
                ixtanexLink && data != null -> return
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "handleCallIntent", e)
            return
        }
        // Only paths that fall through to this point, with a chat id, clear notifications: first
        // by chat id, then by call id when one was supplied.
        val cancelChatId = chatId ?: return
        try {
            NotificationHelper(this).cancelCall(cancelChatId)
            callId?.let { NotificationHelper(this).cancelCallById(it) }
        } catch (_: Exception) {}
    }

    /**
     * For each key in order, a non-zero long extra wins; otherwise a string extra is parsed, so
     * "chat_id"="17" stored as a String still gives 17. A stored value of 0 counts as missing, and
     * null means no key matched.
     */
    private fun longExtra(intent: Intent, vararg keys: String): Long? {
        for (k in keys) {
            try {
                val v = intent.getLongExtra(k, 0L)
                if (v != 0L) return v
            } catch (_: Exception) {}
            intent.getStringExtra(k)?.toLongOrNull()?.let { return it }
        }
        return null
    }

    /**
     * Blocks the calling thread until the stored session is read; any non-null session counts as
     * logged in, and a read failure counts as logged out.
     */
    private fun isLoggedInSync(ctx: Context): Boolean =
        try {
            runBlocking { loadSession(PreferencesManager(ctx)) } != null
        } catch (_: Exception) {
            false
        }

    /**
     * Saves the full URL under "pending_url" in the "deep_link" preferences before opening login
     * with launchSingleTop, so repeated links do not stack login screens; every failure is
     * swallowed.
     */
    private fun queuePendingAndGoLogin(ctx: Context, nav: NavHostController, url: String) {
        try {
            ctx.getSharedPreferences("deep_link", Context.MODE_PRIVATE).edit().putString("pending_url", url).apply()
            try {
                nav.navigate(Route.Login.path) { launchSingleTop = true }
            } catch (_: Exception) {}
            Toast.makeText(ctx, "لطفاً ابتدا وارد شوید", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {}
    }

    /**
     * A gid of 0 is sent as null, so the lookup uses the username alone. A failed fetch returns
     * silently, a null result shows a not-found toast, members go straight to the chat and
     * non-members to the preview screen.
     */
    internal suspend fun openGroupPreviewDeepLink(ctx: Context, nav: NavHostController, username: String?, gid: Long) {
        val info: GroupPreviewInfo? = try {
            IxtanexRepository(ctx).getGroupPreview(username, if (gid != 0L) gid else null)
        } catch (_: Exception) {
            return
        }
        try {
            when {
                info == null -> Toast.makeText(ctx, "گفتگو یافت نشد", Toast.LENGTH_SHORT).show()
                info.isMember -> nav.navigate(Route.Chat.go(info.id))
                else -> nav.navigate(Route.GroupPreview.go(info.username, info.id))
            }
        } catch (_: Exception) {}
    }

    /**
     * Hands off to the two-argument registerFcmIfNeeded inside lifecycleScope, so the work stops
     * if the activity is destroyed.
     */
    private fun registerFcmIfNeeded() {
        val prefs = PreferencesManager(this)
        lifecycleScope.launch { registerFcmIfNeeded(prefs, this@MainActivity) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = PreferencesManager(this)
        // The session is read synchronously because the start destination must be known before
        // setContent; a null or empty session means logged out.
        val savedSession = runBlocking { loadSession(prefs) }
        GlobalCrashHandler.install(this)
        if (!savedSession.isNullOrEmpty()) {
            // Cookies are restored into ApiClient before any screen is composed, so the first
            // requests carry the saved session.
            ApiClient.restoreCookies(savedSession)
        }

        val loggedIn = !savedSession.isNullOrEmpty()
        pendingShare = extractShareIntent(intent)
        val hasShare = pendingShare != null

        // Login always wins over a share; a logged-in share opens the Share screen first,
        // otherwise Home.
        val startDest = when {
            !loggedIn -> Route.Login.path
            hasShare -> Route.Share.path
            else -> Route.Home.path
        }

        // Logged out, the local copy is cleared so the share exists only in staticPendingShare
        // until login consumes it.
        if (!loggedIn && hasShare) {
            // کاربر لاگین نکرده: ذخیره در staticPendingShare تا پس از لاگین مصرف شود
            staticPendingShare = pendingShare
            pendingShare = null
        } else if (hasShare) {
            // Logged in: the Share start destination takes it through consumePendingShare().
            staticPendingShare = pendingShare
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, or when already
        // granted, FCM registration starts immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                registerFcmIfNeeded()
            }
        } else {
            registerFcmIfNeeded()
        }

        // The chosen start route is fixed at first composition; later intents change screens
        // through navControllerRef rather than by recreating content.
        setContent { MainActivityRoot(prefs, this@MainActivity, startDest) }
    }

    /** intent جدید: اشتراک‌گذاری یا deep link / نوتیف تماس */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent see this delivery rather than
        // the launch intent.
        setIntent(intent)
        extractShareIntent(intent)?.let { ps ->
            pendingShare = ps
            staticPendingShare = ps
            lifecycleScope.launch {
                // تا ۴ ثانیه صبر تا NavHost وصل شود (۲۰×۲۰۰ms)
                repeat(20) {
                    if (navControllerRef != null) return@repeat
                    delay(200)
                }
                try {
                    // Logged out, the share waits in staticPendingShare: LoginScreen opens it after login.
                    if (isLoggedInSync(this@MainActivity)) navControllerRef?.navigate(Route.Share.path)
                } catch (_: Exception) {}
            }
        }
        // Link and notification handling runs for every new intent, shares included, after the
        // same wait; if navigation is still unattached, handleCallIntent does nothing.
        lifecycleScope.launch {
            repeat(20) {
                if (navControllerRef != null) return@repeat
                delay(200)
            }
            handleCallIntent(intent)
        }
    }
}
