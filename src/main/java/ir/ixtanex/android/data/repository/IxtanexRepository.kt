/*
 * Sits between the app and the server for one signed-in account. It logs in by scraping a CSRF
 * token from HTML pages, keeps the session alive through silent relogin, and wraps most API calls
 * in withAuthRetry, so an auth error leads to one relogin and one repeat of the call. Chat lists
 * go from getChats through the knownLast id map into an in-memory list and a Room cache.
 * End-to-end encryption runs through E2eeManager: device enrollment and registration, Olm sessions
 * that carry Megolm room keys, and C2: envelopes that e2eeEncryptPayload builds and e2eeDecrypt
 * checks. Plain sends that fail are queued in a Room outbox that flushOutbox resends later.
 */
package ir.ixtanex.android.data.repository

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.room.Room
import androidx.room.withTransaction
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.db.CachedChat
import ir.ixtanex.android.data.db.IxtanexDatabase
import ir.ixtanex.android.data.db.MIGRATION_2_3
import ir.ixtanex.android.data.db.OutboxItem
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.BotCommand
import ir.ixtanex.android.data.model.ChatDetailResponse
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.model.ChecklistPayload
import ir.ixtanex.android.data.model.GroupPreviewInfo
import ir.ixtanex.android.data.model.IncomingCall
import ir.ixtanex.android.data.model.MembersResponse
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.model.PollPayload
import ir.ixtanex.android.data.model.Preview
import ir.ixtanex.android.data.model.User
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmOutboundGroupSession
import org.matrix.olm.OlmSession
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/** Maps known server error codes onto a user-facing Persian message, or null for unknown codes. */
internal fun e2eeServerErrorText(code: String): String? = when {
    // Matching uses contains rather than equality, so a code embedded in a longer exception
    // message still maps, such as the text e2eeCall throws or a wrapped message. Branches are
    // checked from top to bottom, and the first substring that matches decides the text; a message
    // holding both device_conflict and device_revoked gets the conflict text.
    code.contains("identity_exists") ->
        "کلید هویت این حساب قبلاً با رمز عبور دیگری ساخته شده و قابل جایگزینی نیست."
    code.contains("device_conflict") ->
        "این شناسه دستگاه قبلاً با کلید متفاوتی ثبت شده است."
    code.contains("device_revoked") ->
        "این دستگاه قبلاً لغو شده است؛ از یک دستگاه دیگر دوباره ثبتش کنید."
    code.contains("too_many_devices") ->
        "تعداد دستگاه‌های فعال به سقف رسیده است؛ یک دستگاه را حذف کنید."
    code.contains("invalid_signature") || code.contains("bad_device_signature") ->
        "امضای دستگاه معتبر نیست؛ ثبت متوقف شد."
    code.contains("not_enrolled") ->
        "ابتدا باید هویت رمزنگاری حساب ساخته شود."
    // The bare "schema" test matches any message that contains that word, not only a dedicated
    // server code, so any schema-related error text is shown as the migration message.
    code.contains("migration_required") || code.contains("schema") ->
        "مایگریشن رمزنگاری روی سرور اجرا نشده است."
    else -> null
}

/**
 * One instance holds the session-related caches knownLast, chatCache and previewCache as plain
 * collections with no locking of their own. The only lock, authMutex, guards just the relogin time
 * check, and the database is built only when first needed.
 */
class IxtanexRepository(
    private val ctx: Context,
    // Invoked when the stored session is found to be dead.
    private val onSessionExpired: (() -> Unit)? = null,
) {
    // Detail of the last failed request.
    @Volatile var lastErrorDetail: String? = null

    /**
     * api follows redirects and serves most calls. apiNoRedirect is used where the 3xx status and
     * its Location header are the signal, as in login, register, createGroup and joinByToken.
     */
    private val api: IxtanexApi   = ApiClient.create(ctx)
    // Client that does not follow redirects.
    private val apiNoRedirect: IxtanexApi = ApiClient.createNoRedirect(ctx)
    /**
     * This is where the session cookies, the CSRF token, the user id, the username, the remembered
     * credentials and the cached account are read and written; several methods fall back to the
     * stored token when a fresh fetch returns empty.
     */
    private val prefs: PreferencesManager = PreferencesManager(ctx)
    private val context: Context get() = ctx

    // Room is opened lazily on first use, not at construction.
    private val db by lazy {
        // The database is opened on the application context with only the 2→3 migration
        // registered. A later schema upgrade without a matching migration makes Room throw when
        // the database is first used, and most callers here swallow that exception.
        Room.databaseBuilder(ctx.applicationContext, IxtanexDatabase::class.java, "ixtanex.db")
            .addMigrations(MIGRATION_2_3)
            .build()
    }

    // setLenient so trailing garbage after the top-level value doesn't throw.
    private val gson: Gson = GsonBuilder().setLenient().create()
    /**
     * ignoreUnknownKeys drops extra response fields instead of throwing.
     * Extra fields the server adds are ignored rather than failing the decode, and nulls or
     * unknown enum values fall back to the property defaults.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    // Per-peer last known message id.
    // Last known message id per root chat, used for incremental updates.
    private val knownLast = LinkedHashMap<Long, Long>()

    // In-memory list of chat previews.
    private val chatCache = ArrayList<ChatPreview>()

    /**
     * Guards only the read-and-set of lastReloginAttempt in trySilentRelogin, so two concurrent
     * auth failures cannot both start a relogin inside the same 10-second window; the relogin
     * itself runs outside the lock.
     */
    private val authMutex = Mutex()

    /**
     * Wall-clock time in milliseconds when the last silent relogin was started. The starting value
     * 0 means none yet, so the first auth failure always passes the 10-second check.
     */
    @Volatile private var lastReloginAttempt = 0L
    /**
     * Counts consecutive failed silent relogins. A success resets it to 0. From the third failure
     * on, every further failure also calls expireSession until a success resets the count.
     */
    @Volatile private var reloginFails = 0

    // حافظهٔ پیش‌نمایش رمزنگاری
    // cache: chatId → (lastMessageId, متن پیش‌نمایش).
    // کلید last id باعث می‌شه cache با هر پیام تازه خودبه‌خود کهنه شه.
    private val previewCache = HashMap<Long, Pair<Long, String>>()

    /**
     * Extract csrf_token from the home and login page HTML.
     * Tries double-quote, then single-quote, then a CSRF_TOKEN script assignment.
     * Persists a found token; otherwise falls back to the stored one.
     */
    private suspend fun fetchCsrf(): String {
        // Any exception that escapes the inner blocks falls to the outer catch, which returns the
        // stored token or "". Callers treat an empty result as "no token": some give up and some
        // fall back to prefs themselves.
        try {
            val pages = ArrayList<String>()
            try {
                // Each page fetch has its own try, so a failing home page does not stop the login
                // page from being tried. The home page is added first, so its token wins when both
                // pages carry one.
                api.getHomeHtml().body()?.string()?.let { pages.add(it) }
            } catch (e: Exception) {
            }
            try {
                api.getLoginPage().body()?.string()?.let { pages.add(it) }
            } catch (e: Exception) {
            }

            // Returns capture group 1 of the first match. It gives null when there is no match or
            // when the captured value is blank, so an empty value attribute is treated as missing.
            fun tokenFrom(pattern: String, html: String): String? =
                Regex(pattern).find(html)?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() }

            // For each page the three patterns are tried in order: a double-quoted input field, a
            // single-quoted input field, then a script assignment such as CSRF_TOKEN = 'x'. The
            // first page that yields any token ends the search.
            for (html in pages) {
                val token = tokenFrom("name=\"csrf_token\"\\s+value=\"([^\"]+)\"", html)
                    ?: tokenFrom("name='csrf_token'\\s+value='([^']+)'", html)
                    ?: tokenFrom("CSRF_TOKEN\\s*=\\s*[\"']([^\"']+)[\"']", html)
                if (token != null) {
                    try {
                        // Saving is best-effort. The fresh token is returned even when writing it
                        // to prefs throws.
                        prefs.setCsrf(token)
                    } catch (e: Exception) {
                    }
                    return token
                }
            }
            // No page held a token, so the last saved one is used. A blank saved value counts as
            // missing and gives "".
            return prefs.getCsrf()?.takeIf { it.isNotBlank() } ?: ""
        } catch (e: Exception) {
            return prefs.getCsrf() ?: ""
        }
    }

    // ════════════ AUTH ════════════

    /**
     * Fetches a security token, submits the credentials, checks the response for redirects, bans and
     * wrong credentials, saves the session and remember-me data, and then registers the push token.
     */
    suspend fun login(username: String, password: String, remember: Boolean): Result<Unit> {
        return try {
            val csrf = fetchCsrf()
            // An empty token ends login here, before any credentials are sent.
            if (csrf.isEmpty()) return Result.failure(Exception("خطا در دریافت توکن امنیتی"))

            // The non-redirecting client keeps the 3xx status and Location header of the form post
            // visible for the success test below. The remember flag is passed as "1" only when
            // remember is true and as null otherwise.
            val resp = apiNoRedirect.login(username, password, csrf, if (remember) "1" else null)
            val code = resp.code()
            // Both header spellings are tried. An absent header becomes "", which the redirect
            // test below reads as "not the login page".
            val location = resp.headers()["Location"] ?: resp.headers()["location"] ?: ""
            // The error body is read first and the success body otherwise. A read failure becomes
            // "", so none of the text checks below match.
            val errorBody = try {
                resp.errorBody()?.string() ?: resp.body()?.string() ?: ""
            } catch (_: Exception) { "" }

            // ── Check banned ──
            if (location.contains("banned") || errorBody.contains("مسدود") || errorBody.contains("banned")) {
                return Result.failure(Exception("حساب شما مسدود شده است و امکان ورود وجود ندارد"))
            }

            // ── Success: redirect away from the login page ──
            var loggedIn = false
            // A redirect counts as success when its target mentions index, is exactly "/", or does
            // not mention login at all. For example, 302 to "/index.php" or to "/" passes, and 302
            // to "/login.php?e=1" falls through to the other checks. An empty Location also
            // passes, because it does not contain login.
            if (code in 301..308 && (location.contains("index") || location == "/" || !location.contains("login"))) {
                // Stores the cookies the shared client now holds, the token used for the post,
                // user id 0 and the username. The real user id is filled in later by getChatInfo,
                // postLoginE2ee or e2eeInitialize.
                prefs.saveSession(ApiClient.getCookies(), csrf, 0, username)
                loggedIn = true
            }
            // ── Wrong credentials ──
            else if (errorBody.contains("نام کاربری یا کلمه عبور نادرست")) {
                return Result.failure(Exception("نام کاربری یا کلمه عبور نادرست است"))
            }
            // ── Check if PHPSESSID set (alternative success indicator) ──
            else if (code == 200 && ApiClient.getCookies().contains("PHPSESSID")) {
                // A 200 that carries a PHPSESSID cookie is not proof of success on its own, so the
                // home page is fetched with the same cookies. Ban markers there end in failure,
                // and markers of the signed-in page count as success. If neither appears, loggedIn
                // stays false.
                val checkResp = api.getHomeHtml()
                val checkBody = try { checkResp.body()?.string() ?: "" } catch (_: Exception) { "" }
                if (checkBody.contains("مسدود") || checkBody.contains("banned") || checkBody.contains("حساب مسدود")) {
                    return Result.failure(Exception("حساب شما مسدود شده است"))
                }
                if (checkBody.contains("گفتگوها") || checkBody.contains("خروج")) {
                    prefs.saveSession(ApiClient.getCookies(), csrf, 0, username)
                    loggedIn = true
                }
            }

            // None of the three branches confirmed a session. The HTTP status code is put into the
            // failure message so the cause can be told apart.
            if (!loggedIn) {
                return Result.failure(Exception("خطا در ورود ($code)"))
            }

            // Save remember credentials
            prefs.saveRememberCreds(username, password, remember)

            // Auto-register FCM token for notifications (failures ignored)
            try { autoRegisterFcmToken() } catch (_: Exception) {}

            // Refresh CSRF after login
            try { fetchCsrf() } catch (_: Exception) {}

            // The remember-me save, push token registration and token refresh above all ran before
            // this point. The last two swallow their own errors, so they never turn a login into a
            // failure.
            Result.success(Unit)
        } catch (e: Exception) {
            // A message that carries the Persian ban marker passes through unchanged. Any other
            // exception, such as a timeout or a DNS error, is wrapped as a connection error with
            // its own message appended.
            if (e.message?.contains("مسدود") == true) {
                Result.failure(e)
            } else {
                Result.failure(Exception("خطا در ارتباط: ${e.message}"))
            }
        }
    }

    // رجیستر — صفحه ثبت‌نام سایت
    // جریان: گرفتن csrf → POST فرم (بدون follow) → ذخیره سشن
    suspend fun register(username: String, email: String, fullname: String, pass: String, pass2: String): Result<Unit> {
        return try {
            // Uses the same token source as login. An empty token fails here, before the form is
            // posted.
            val token = fetchCsrf()
            if (token.isEmpty()) return Result.failure(Exception("توکن نامعتبر"))
            // رجیستر بدون followRedirects؛ موفقیت = ریدایرکت ۳۰۱ تا ۳۰۸
            val resp = apiNoRedirect.register(username, email, fullname, pass, pass2, token)
            val code = resp.code()
            if (code in 301..308) {
                // The session is saved with user id 0L, as in login. Unlike login, register does
                // not store remember-me credentials, so silent relogin has nothing to use until a
                // later login with remember.
                prefs.saveSession(ApiClient.getCookies(), token, 0L, username)
                try { autoRegisterFcmToken() } catch (_: Exception) {}
                Result.success(Unit)
            } else {
                // Any answer other than a 3xx redirect is a failure. A body containing the Persian
                // "already" marker is reported as a duplicate username or email; anything else
                // gets the generic registration error.
                val body = try { resp.errorBody()?.string() ?: resp.body()?.string() ?: "" } catch (_: Exception) { "" }
                when {
                    body.contains("قبلا") -> Result.failure(Exception("نام کاربری یا ایمیل تکراری"))
                    else -> Result.failure(Exception("خطا در ثبت‌نام"))
                }
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    // ═══════════════════════════════════════════
    //  Auth-failure recovery (سراسری)
    // ═══════════════════════════════════════════

    /** تلاش برای لاگین بی‌صدا با اعتبارنامه ذخیره‌شده. */
    private suspend fun trySilentRelogin(): Boolean {
        // With no remembered credentials, or if reading them throws, there is nothing to log in
        // with. Returning false lets the caller go on to expire the session.
        val creds = try { prefs.getRememberCreds() } catch (_: Exception) { null } ?: return false
        // سقف ریت: حداکثر یک تلاش لاگین در هر ۱۰ ثانیه
        var doIt = false
        try {
            // The lock is taken and released by hand around only the time check. The surrounding
            // catch means that if locking throws, doIt stays false and no relogin is started.
            authMutex.lock()
            try {
                if (System.currentTimeMillis() - lastReloginAttempt >= 10_000L) {
                    lastReloginAttempt = System.currentTimeMillis(); doIt = true
                }
            } finally { authMutex.unlock() }
        } catch (_: Exception) {}
        // Returning true here makes withAuthRetry and the other callers repeat their request with
        // whatever cookies exist now, without starting a new login of their own.
        if (!doIt) return true  // یک تلاش اخیر در حال/چند ثانیه قبل انجام شده — دوباره تلاش نکن
        return try {
            ApiClient.clearCookies() // سشن کهنه را پاک کن، سپس لاگین تازه
            val (u, p) = creds
            // login fetches a new token, replaces the saved session, stores the credentials again
            // with remember=true and registers the push token again.
            val res = login(u, p, remember = true)
            if (res.isSuccess) { reloginFails = 0; try { fetchCsrf() } catch (_: Exception) {} ; true }
            else {
                // For example, the first and second consecutive failures only return false. The
                // third failure, and every one after it until a success, also calls expireSession
                // before returning.
                reloginFails++
                if (reloginFails >= 3) expireSession() // ۳ شکست پیاپی ⇒ force-logout
                false
            }
        } catch (_: Exception) { false }
    }

    /** سشن منقضی‌شده را پاک کن و onSessionExpired را صدا بزن. */
    private suspend fun expireSession() {
        try { ApiClient.clearCookies() } catch (_: Exception) {}
        // Clearing knownLast makes the next getChats a full fetch, because an empty map is what
        // marks a full snapshot and allows the Room cache to be pruned.
        knownLast.clear()
        chatCache.clear()
        try { prefs.clearSession() } catch (_: Exception) {}
        // The callback runs last, after cookies, in-memory caches and the stored session are gone,
        // so a listener that reacts to it sees the signed-out state. An exception thrown by the
        // callback is swallowed.
        try { onSessionExpired?.invoke() } catch (_: Exception) {}
    }

    /** مدیریت یک خطای احراز هویت: بازلاگین نامرئی؛ اگر نشد فرود. true = سشن بازیابی شد. */
    private suspend fun handleAuthFailure(): Boolean {
        // When trySilentRelogin returns false, it may already have called expireSession after its
        // third failure. expireSession then runs again here anyway, which only repeats the same
        // clearing.
        if (trySilentRelogin()) return true
        expireSession()
        return false
    }

    /** تشخیص خطاهای احراز هویت (HTTP یا body جیسون). */
    private fun isAuthError(code: Int, err: String?): Boolean =
        code == 401 || code == 403 || err == "not_logged_in" || err == "invalid_token"

    // ── auth / cache helpers ─────────────────────────────────
    /**
     * Run a network call. On an auth error, try a silent re-login and, if it
     * succeeds, retry the call once. If the re-login fails and no credentials
     * are remembered, the session is expired. Returns null on failure.
     */
    // Most callers pass only the call, as a trailing lambda.
    private suspend fun <T> withAuthRetry(call: suspend () -> Response<T>): Response<T>? = withAuthRetry(call, { null })

    /**
     * Only the HTTP status, plus the error string that errOf pulls from a 2xx body, decide whether
     * a response counts as an auth failure. For example, a 200 whose body error is not_logged_in
     * counts, and a 500 never does. The single-argument overload passes an errOf that always
     * returns null, so for its callers only 401 and 403 count.
     */
    private suspend fun <T> withAuthRetry(
        call: suspend () -> Response<T>,
        errOf: (T) -> String? = { it?.let { _ -> null } ?: null }
    ): Response<T>? {
        // An exception from the call, such as a lost connection or a body that fails to parse, is
        // not treated as an auth failure. It yields null, which callers read as a network error.
        var resp: Response<T> = try { call() } catch (e: Exception) { return null }
        // The body's error text is only checked on successful responses.
        @Suppress("UNCHECKED_CAST")
        val errStr = if (resp.isSuccessful) errOf(resp.body() as T) else null
        val isAuth = isAuthError(resp.code(), errStr)
        // Responses that are not auth failures are returned as they are, including other 4xx and
        // 5xx codes, for the caller to inspect.
        if (!isAuth) return resp
        // Attempt a silent refresh using stored credentials.
        if (trySilentRelogin()) {
            // The repeat is not checked for auth again, so each invocation makes at most two calls
            // and starts at most one relogin.
            resp = try { call() } catch (e: Exception) { return null }
            return resp
        }
        // Relogin did not help. Whether expireSession runs from this block depends only on
        // remembered credentials being absent. When they exist, this block leaves the stored
        // session alone and just returns null.
        val rc = try {
            prefs.getRememberCreds()
        } catch (e: Exception) {
            null
        }
        if (rc == null) {
            // No stored credentials: expire the session.
            expireSession()
        }
        return null
    }

    /**
     * Map a server chat-list row object into the local preview model. Every
     * field is read null-safely, with a default where one applies.
     */
    private fun chatFromJson(key: Long, o: JsonObject): ChatPreview {
        // Every field follows the same pattern: a missing key and an explicit JSON null both fall
        // back to a default or to null. A value of the wrong type, such as text in last_id,
        // throws, and getChatsInternal's outer catch turns that into a failed refresh.
        val lastId = o.get("last_id")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        // A row that has no kind is treated as a group.
        val kind = o.get("kind")?.takeIf { !it.isJsonNull }?.asString ?: "group"
        val name = o.get("name")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val profile = o.get("profile")?.takeIf { !it.isJsonNull }?.asString
        // The flags are kept as 0/1 integers, the form ChatPreview takes them in. A JSON true or
        // false in these fields would make asInt throw.
        val verified = o.get("is_verified")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val official = o.get("is_official")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val isChannel = o.get("is_channel")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val isBot = o.get("is_bot")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val username = o.get("username")?.takeIf { !it.isJsonNull }?.asString
        val online = o.get("online")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        val previewText = o.get("preview")?.takeIf { !it.isJsonNull }?.asString ?: ""
        val time = o.get("time")?.takeIf { !it.isJsonNull }?.asString
        val envelope = o.get("envelope")?.takeIf { !it.isJsonNull }?.asString
        val unread = o.get("unread")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        // Custom badge fields; null when absent.
        val badgeId = o.get("badge_id")?.takeIf { !it.isJsonNull }?.asLong
        val badgeName = o.get("badge_name")?.takeIf { !it.isJsonNull }?.asString
        val badgeIcon = o.get("badge_icon")?.takeIf { !it.isJsonNull }?.asString
        val badgeColor = o.get("badge_color")?.takeIf { !it.isJsonNull }?.asString
        val badgePhoto = o.get("badge_photo")?.takeIf { !it.isJsonNull }?.asString
        val badgeDisplay = o.get("badge_display")?.takeIf { !it.isJsonNull }?.asString
        // The preview id is last_id. The caller records that same value in knownLast, which
        // becomes the baseline for the next incremental update.
        return ChatPreview(
            id = key, kind = kind, name = name, profile = profile,
            isVerified = verified, isOfficial = official, isChannel = isChannel,
            isBot = isBot, username = username, online = online,
            prev = Preview(lastId, previewText, time, envelope = envelope),
            unread = unread,
            badgeId = badgeId, badgeName = badgeName, badgeIcon = badgeIcon,
            badgeColor = badgeColor, badgePhoto = badgePhoto, badgeDisplay = badgeDisplay
        )
    }

    /** First of "id", "chat_id", "group_id" that holds a numeric id; -1 if none. */
    private fun rootIdOf(o: JsonObject): Long = listOf("id", "chat_id", "group_id")
        .mapNotNull { k -> o.get(k)?.takeIf { !it.isJsonNull }?.let { el -> if (el.isJsonPrimitive) el.asString.toLongOrNull() else null } }
        .firstOrNull() ?: -1L

    /**
     * The chat list.
     */
    suspend fun getChats(): List<ChatPreview>? = getChatsInternal(retry = true)

    /**
     * Chats saved in the local cache. Empty when none are cached or on error.
     */
    suspend fun getCachedChats(): List<ChatPreview> {
        // A database error yields no rows instead of propagating. Calling this before any other
        // database use also opens the lazily built database.
        val rows = try {
            db.chatCacheDao().all()
        } catch (e: Exception) { emptyList() }
        return try {
            // Rows whose stored JSON no longer parses are dropped one by one, so one bad row does
            // not hide the others. The order is whatever the DAO's all() returns.
            rows.mapNotNull { row ->
                try { gson.fromJson(row.json, ChatPreview::class.java) } catch (e: Exception) { null }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Writes the chats into the cache. When `fullSnapshot` is true, cached chats that are not in
    // `list` are removed; otherwise the other cached chats are kept. Errors are ignored.
    private suspend fun persistChatCache(list: List<ChatPreview>, fullSnapshot: Boolean) {
        try {
            // All the steps run in one Room transaction, so a failure part-way rolls back to the
            // previous cache instead of leaving it half cleared. The outer catch then drops the
            // error silently.
            db.withTransaction {
                val dao = db.chatCacheDao()
                // The position i stored with each row here is only temporary, because the whole
                // table is rewritten with new positions after the re-sort below.
                val rows = list.mapIndexed { i, c -> CachedChat(c.id, i, gson.toJson(c)) }
                dao.insertAll(rows)
                if (fullSnapshot) {
                    val keep = rows.map { it.id }.toSet()
                    // Full snapshot: every cached id missing from the list is deleted. For
                    // example, with cache {1, 2, 3} and list {2, 3}, row 1 is removed; on an
                    // incremental update row 1 would stay.
                    dao.all().filter { it.id !in keep }.forEach { dao.remove(it.id) }
                }
                // Re-read the cache, drop unparsable rows and rewrite it in sorted order.
                val all = dao.all().mapNotNull {
                    try {
                        gson.fromJson(it.json, ChatPreview::class.java)
                    } catch (_: Exception) {
                        null
                    }
                }
                    .sortedByDescending { it.lastMessageId }
                // Clearing and reinserting writes positions 0 to n-1 in descending lastMessageId
                // order, so the stored order matches the order getChats returns.
                dao.clear()
                dao.insertAll(all.mapIndexed { i, c -> CachedChat(c.id, i, gson.toJson(c)) })
            }
        } catch (_: Exception) { }
    }

    /**
     * Backs up a Megolm session key on the server. The key is wrapped with the identity seed,
     * bound to the user, the chat and the session id, and sent through escrow_put. The method
     * returns without doing anything when no identity seed is available in memory or in storage.
     */
    private suspend fun escrowPut(chatId: Long, sid: String, sessionKey: String) {
        // The in-memory seed is tried first and the stored identity second. With neither, nothing
        // is escrowed and no error is raised.
        val seed = E2eeManager.identitySeed ?: E2eeManager.loadIdentity()?.first ?: return
        val uid = prefs.getUserId()
        val wrapped = E2eeManager.escrowWrap(uid, chatId, sid, sessionKey, seed)
        // An error from e2eeCall propagates. Both callers, e2eeEncryptPayload and
        // processE2eePending, wrap this call so that a failed backup does not stop a send or the
        // handling of a key.
        e2eeCall("escrow_put", mapOf("chat_id" to chatId, "items" to listOf(
            mapOf("key_kind" to "megolm", "key_id" to sid, "wrapped" to wrapped))))
    }


    /** کلیدهای گروهی امانت‌گذاشته روی سرور را با seed هویت باز و ذخیره می‌کند. */
    private suspend fun fetchEscrow(chatId: Long) {
        val seed = E2eeManager.identitySeed ?: E2eeManager.loadIdentity()?.first ?: return
        val myUid = prefs.getUserId()
        // The escrow_get request carries no chat id. Each returned item names its own chat in
        // chat_id and is stored under that chat, so keys of other chats can be restored by the
        // same call.
        val resp = try { e2eeCall("escrow_get", emptyMap()) } catch (e: Exception) { return }
        val items = resp.getAsJsonArray("items") ?: return
        for (el in items) {
            try {
                val o = el.asJsonObject
                // Items that lack chat_id, key_id or wrapped are skipped. An unwrap or store
                // failure is caught per item, so the remaining keys are still stored.
                val cid = o.get("chat_id")?.takeIf { !it.isJsonNull }?.asLong ?: continue
                val kid = o.get("key_id")?.takeIf { !it.isJsonNull }?.asString ?: continue
                val wrapped = o.get("wrapped")?.takeIf { !it.isJsonNull }?.asString ?: continue
                val key = E2eeManager.escrowUnwrap(myUid, cid, kid, wrapped, seed)
                E2eeManager.storeInboundGroup(cid, kid, key)
            } catch (e: Exception) { /* کلید خراب → یواشکی رد */ }
        }
    }

    /** پیش‌نمایش رمزگشایی‌شدهٔ لیست چت‌ها:
     * پیام آخر رمزنگاری‌شده (C2:) را باز می‌کند؛ اگر نشد null. */
    suspend fun decryptChatPreview(chatId: Long, envelope: String, lastId: Long): String? {
        if (!envelope.startsWith("C2:")) return null
        // Cached text is reused only when it was computed for the same last message id. A newer
        // lastId falls through to a fresh decrypt, whose result then replaces the entry.
        previewCache[chatId]?.let { (id, txt) -> if (id == lastId) return txt }
        return try {
            // Passing mid 0 skips the replay bookkeeping in e2eeDecrypt, so showing a preview
            // never records the message index as seen and a later real decrypt of the same message
            // is not refused.
            val payload = e2eeDecrypt(chatId, envelope, 0L).getOrNull() ?: return null
            // Non-text kinds use the caption when it is not blank, or else a fixed emoji label for
            // the kind. A kind that is not listed, such as checklist, gives "" and so a null
            // result.
            val text = when (payload.kind) {
                "text" -> payload.text.orEmpty()
                else -> payload.caption.ifBlank {
                    mapOf("photo" to "📷 عکس", "video" to "🎬 ویدئو", "voice" to "🎤 پیام صوتی",
                        "document" to "📄 فایل", "location" to "📍 لوکیشن", "album" to "🖇️ آلبوم")
                        .get(payload.kind) ?: ""
                }
            }
            // Blank results are not cached, so a preview that failed or came out empty is tried
            // again on the next call.
            if (text.isNotBlank()) previewCache[chatId] = lastId to text
            text.ifBlank { null }
        } catch (e: Exception) { null }
    }

    /**
     * One attempt of the chat-list flow. When [retry] is set, an auth failure
     * is handled once and the whole attempt is redone with retry disabled.
     */
    private suspend fun getChatsInternal(retry: Boolean): List<ChatPreview>? {
        try {
            // The value is taken before the request, so it reflects the state before this call
            // fills knownLast. It later decides whether persistChatCache prunes rows.
            val full = knownLast.isEmpty() // incremental update unless we have no state yet
            // Fall back to the stored CSRF token when none could be fetched.
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            // Without a token the request is not sent. The detail text tells the UI that the login
            // page could not be read.
            if (csrf.isEmpty()) { lastErrorDetail = "دریافت CSRF ناموفق (صفحه ورود خوانده نشد)"; return null }
            // knownLast goes to the server as the "known" map from root id to last message id. The
            // parsing below accepts either a full array of conversations or an object with
            // new_chats and chats parts. errOf reads a top-level error string, so not_logged_in or
            // invalid_token in a 200 body also triggers the relogin inside withAuthRetry.
            val resp = withAuthRetry(
                { api.getIndexPreviews(csrf, mapOf("known" to knownLast)) },
                { body ->
                    body.takeIf { it.isJsonObject }?.asJsonObject?.get("error")
                        ?.takeUnless { it.isJsonNull }?.asString
                }
            ) ?: run {
                // withAuthRetry returned null, meaning a network error, a failed relogin or an
                // expired session. A detail set earlier is kept rather than replaced with the
                // generic text.
                if (lastErrorDetail == null) lastErrorDetail = "خطا در ارتباط با سرور"
                return null
            }
            // Reached when the one repeat inside withAuthRetry still came back 401 or 403, or when
            // no relogin was tried. Body-level token errors are handled separately further down.
            if (isAuthError(resp.code(), null)) {
                lastErrorDetail = "HTTP ${resp.code()} — نشست منقضی (server rejected)"
                // Handle the auth failure and redo the whole attempt once;
                // [retry] allows exactly one redo so this can't loop forever.
                if (retry) return if (handleAuthFailure()) getChatsInternal(false) else null
                return null // retry already used — surface the error, don't loop
            }
            // A successful status with no parsed body counts as a failure, not as an empty chat
            // list.
            val body = resp.body() ?: run {
                lastErrorDetail = "HTTP ${resp.code()} — پاسخ خالی"
                return null
            }

            // The body is either an array of root conversations (full snapshot)
            // or a {status, new_chats, chats} object.
            val map = LinkedHashMap<Long, ChatPreview>()
            // Array form: each element is a whole root conversation. Elements that are not
            // objects, or that have no usable id, are skipped, and knownLast is set for every row
            // that is kept.
            if (body.isJsonArray) {
                Log.w("IxtanexRepo", "previews: array root (${body.asJsonArray.size()} items): $body")
                for (el in body.asJsonArray) {
                    val o = el.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val rid = rootIdOf(o)
                    // rootIdOf returns -1 when none of its fields holds a number. Any id of 0 or
                    // more is accepted.
                    if (rid < 0) continue
                    val c = chatFromJson(rid, o)
                    knownLast[rid] = c.prev?.id ?: 0L
                    map[rid] = c
                }
            } else {
                val root = body.asJsonObject
                // status must be exactly "success"; a missing status counts as failure too.
                val status = root.get("status")?.asString
                if (status != "success") {
                    val err = root.get("error")?.takeUnless { it.isJsonNull }?.asString
                    // When there is no error string, the whole root object goes into the detail
                    // text, so the UI still gets the raw response to show.
                    lastErrorDetail = "خطای سرور: " + (err ?: root)
                    // A dead token: handle the auth failure and redo the attempt once.
                    if (err == "not_logged_in" || err == "invalid_token") {
                        // With retry false, handleAuthFailure is not called at all, so a second
                        // dead-token answer in the same chain does not start another relogin.
                        return if (retry && handleAuthFailure()) getChatsInternal(false) else null
                    }
                    return null
                }
                // full: root conversations → fresh state
                root.get("new_chats")?.let { nc ->
                    if (nc.isJsonObject) for ((k, v) in nc.asJsonObject.entrySet()) {
                        // new_chats maps a root id, written as a JSON key string, to a full row.
                        // Keys that are not numbers are skipped. Rows from here are also the base
                        // for matching entries in chats below.
                        val o = v.asJsonObject
                        val rid = k.toLongOrNull() ?: continue
                        val c = chatFromJson(rid, o)
                        map[rid] = c
                        knownLast[rid] = c.prev?.id ?: 0L
                    }
                }
                // incremental: per-root unread/last_id diff
                root.get("chats")?.let { cs ->
                    if (cs.isJsonObject) for ((k, v) in cs.asJsonObject.entrySet()) {
                        // chats maps a root id to a partial update. Keys that are not numbers are
                        // skipped.
                        val rid = k.toLongOrNull() ?: continue
                        val o = v.asJsonObject
                        // An update needs a base row: first one built from this same response,
                        // then the in-memory list from the last call. With neither, the update is
                        // dropped, because it has no name or kind to show.
                        val base = map[rid] ?: chatCache.firstOrNull { it.id == rid } ?: continue
                        // A missing last_id reads as 0. That never exceeds the known id, so the
                        // existing preview is kept.
                        val lastId = o.get("last_id")?.takeUnless { it.isJsonNull }?.asLong ?: 0L
                        val known = knownLast[rid] ?: 0L
                        // Replace the preview only when the server reports a newer last message.
                        val prev = if (lastId > known)
                            // For example, with known 120 and an update with last_id 125, a new
                            // Preview(125, preview, time) replaces the old one; last_id 120 or
                            // lower keeps base.prev. No envelope argument is passed here, so the
                            // new preview takes Preview's default envelope instead of the base
                            // row's value.
                            Preview(lastId, o.get("preview")?.takeUnless { it.isJsonNull }?.asString ?: "",
                                o.get("time")?.takeUnless { it.isJsonNull }?.asString)
                        else base.prev
                        // Each field falls back to the base value when its key is absent. For
                        // profile and unread a JSON null also keeps the base value. For the badge
                        // fields a JSON null becomes "" and clears the badge, while an absent key
                        // keeps it (see badgeStr).
                        map[rid] = base.copy(
                            profile = o.get("profile")?.takeUnless { it.isJsonNull }?.asString ?: base.profile,
                            prev = prev,
                            unread = o.get("unread")?.takeUnless { it.isJsonNull }?.asInt ?: base.unread,
                            badgeName = badgeStr(o, "badge_name", base.badgeName),
                            badgeIcon = badgeStr(o, "badge_icon", base.badgeIcon),
                            badgeColor = badgeStr(o, "badge_color", base.badgeColor),
                            badgePhoto = badgeStr(o, "badge_photo", base.badgePhoto),
                            badgeDisplay = badgeStr(o, "badge_display", base.badgeDisplay)
                        )
                        // knownLast takes the last_id from the server as it comes, so the next
                        // request reports this value as known for the root.
                        knownLast[rid] = lastId
                    }
                }
            }

            // Only a fully parsed response clears the error detail.
            lastErrorDetail = null
            // Order the rows by recency and store them as the new cache.
            val ordered = map.values.sortedWith(compareByDescending(ChatPreview::lastMessageId))
            // The in-memory list is replaced, not merged. In the object form only roots present in
            // new_chats or chats are returned, so roots left out of an incremental answer are
            // missing from the result and from chatCache, while the Room cache still keeps them.
            chatCache.clear()
            chatCache.addAll(ordered)
            // full is true only when knownLast was empty at the start of this call, so only a
            // first fetch, or the first fetch after expireSession or logout, removes rows from the
            // Room cache.
            persistChatCache(ordered, full)
            return ordered
        } catch (e: Exception) {
            // Any unexpected data lands here, such as a non-object value in new_chats or a field
            // of the wrong type. Entries written to knownLast before the exception stay.
            lastErrorDetail = "استثنا: ${e.javaClass.simpleName}: ${e.message}"
            Log.e("IxtanexRepo", "getChats failed", e)
            return null
        }
    }

    // ── Account Info ───────────────────────────────────────────────────────────

    /**
     * Fetches full profile info for the current user directly from the Ixtanex home page HTML.
     *
     * The home page is parsed with regex to get the username, fullname, avatar,
     * verified/official status, email and badge.
     *
     * Fallback order:
     *   1. Home page HTML (fresh parse)
     *   2. Previously cached account object
     */
    suspend fun getAccountInfo(): AccountInfo? {
        // Builds the result from the account saved by the last successful parse. badgeIcon is not
        // among the stored fields, so it is always null on this path.
        suspend fun cachedOrNull(): AccountInfo? = prefs.getCachedAccount()?.let { c ->
            AccountInfo(c.username, c.fullname, c.profile, c.email,
                c.isVerified, c.isOfficial,
                badgeName = c.badgeName, badgeColor = c.badgeColor,
                badgePhoto = c.badgePhoto, badgeDisplay = c.badgeDisplay)
        }

        return try {
            // A response without a body falls back to the cached account. The page is fetched with
            // the client that follows redirects.
            val html = api.getHomeHtml().body()?.string()
                ?: return cachedOrNull()

            // Username is the first run of characters without whitespace or '<' after the
            // dash-username marker. Full name is the text up to the closing span, trimmed, and ""
            // when absent.
            val username = Regex("""dash-username">\s*([^<\s]+)""")
                .find(html)?.groupValues?.getOrNull(1)?.trim()
            val fullname = Regex("""dash-fullname">([^<]*)</span>""")
                .find(html)?.groupValues?.getOrNull(1)?.trim() ?: ""
            // Avatar: the first img tag that carries dash-avatar, then its double-quoted src. It
            // stays null when either step finds nothing.
            val profile  = Regex("""<img[^>]*dash-avatar[^>]*>""")
                .find(html)?.value
                ?.let { Regex("""src="([^"]+)"""").find(it)?.groupValues?.getOrNull(1) }
            // Ticks are looked for in two places, the dashboard username span and the profile
            // heading. Either one marks the account. DOT_MATCHES_ALL lets each block span several
            // lines.
            val usernameBlock = Regex("""dash-username">(.*?)</span>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.getOrNull(1) ?: ""
            val profileBlock  = Regex("""profUsername">(.*?)</h4>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.getOrNull(1)
            val isVerified = if (usernameBlock.contains("verified_tick") || profileBlock?.contains("verified_tick") == true) 1 else 0
            val isOfficial = if (usernameBlock.contains("green_tick")    || profileBlock?.contains("green_tick")    == true) 1 else 0
            // An email is kept only when it is not blank and contains '@'. Otherwise the cached
            // email is used below.
            val email    = Regex("""fa-envelope"></i>\s*<span>([^<]*)</span>""")
                .find(html)?.groupValues?.getOrNull(1)
                ?.trim()?.takeIf { it.isNotBlank() && it.contains("@") }

            // With neither a username nor a full name found, nothing trustworthy was parsed. The
            // cached account is returned, and the cache is not overwritten.
            if (username == null && fullname.isEmpty()) return cachedOrNull()

            val cached = try { prefs.getCachedAccount() } catch (e: Exception) { null }
            // A badge parse failure becomes null, so the rest of the info is still returned. A
            // null badge also passes null badge fields to cacheAccount.
            val own = try { parseOwnBadge(html) } catch (e: Exception) { null }
            // Ticks stick: once the cached account is verified or official, a page without the
            // tick still reports it. Email also falls back to the cached value. Name and profile
            // always come from this page, even when they are empty.
            val info = AccountInfo(
                username      = username ?: prefs.getUsername() ?: "",
                fullname      = fullname,
                profile       = profile,
                email         = email ?: cached?.email,
                isVerified    = isVerified != 0 || cached?.isVerified == true,
                isOfficial    = isOfficial != 0 || cached?.isOfficial == true,
                badgeName     = own?.name,
                badgeIcon     = own?.icon,
                badgeColor    = own?.color,
                badgePhoto    = own?.photo,
                badgeDisplay  = own?.display,
            )
            // Saving after every successful parse keeps cachedOrNull up to date for the error and
            // no-body paths above.
            prefs.cacheAccount(info.username, info.fullname, info.profile, info.email, info.isVerified, info.isOfficial,
                badgeName = info.badgeName, badgeColor = info.badgeColor,
                badgePhoto = info.badgePhoto, badgeDisplay = info.badgeDisplay)
            info
        } catch (e: Exception) {
            cachedOrNull()
        }
    }

    // Reads [key] as a string ("" when it is JSON null); [fallback] when the key is absent.
    private fun JsonObject.badgeStr(key: String, fallback: String? = null): String? =
        if (has(key)) get(key)?.takeIf { !it.isJsonNull }?.asString ?: "" else fallback
    /**
     * This plain-function form is used from getChatsInternal's named arguments. The JvmName keeps
     * its JVM signature apart from the extension, since both would otherwise compile to the same
     * (JsonObject, String, String?) parameters. Example: {"badge_name": null} gives "", and {}
     * gives the fallback.
     */
    @JvmName("badgeStrOf") private fun badgeStr(o: JsonObject, key: String, fallback: String?): String? = o.badgeStr(key, fallback)

    // Extracts the signed-in user's badge from the dashboard HTML.
    private fun parseOwnBadge(html: String): OwnBadge? {
        // Works on raw text positions rather than an HTML parser. Everything is measured from the
        // first dash-username marker, and without that marker there is no badge.
        val marker = "dash-username\">"
        var p = html.indexOf(marker)
        if (p < 0) return null

        // At most 1500 characters from the marker are examined, so a badge further down the page
        // is not found.
        val window = html.substring(p, minOf(html.length, p + 1500))

        val fullNameEnd = window.indexOf("dash-fullname")
        // When dash-fullname appears in the window after position 0, only the text before it is
        // searched, so a badge that belongs to a later element is not picked up.
        val region = if (fullNameEnd > 0) window.substring(0, fullNameEnd) else window

        val bStart = region.indexOf("<span class=\"user-badge")
        if (bStart < 0) return null
        // Up to 900 characters from the start of the badge span are kept. head is the opening tag
        // up to its first '>'.
        val badge = region.substring(bStart, minOf(region.length, bStart + 900))

        val head = badge.substringBefore('>')
        // The colour comes from an inline background: value in the opening tag and is trimmed. The
        // match stops at the first quote or semicolon, so "background:#1d9bf0;" yields "#1d9bf0".
        val badgeBg = Regex("background:([^\";]+)").find(head)?.groupValues?.getOrNull(1)?.trim()
        // photo-only anywhere in the opening tag selects display "photo"; otherwise display is
        // "full".
        val photoOnly = head.contains("photo-only")

        val imageUrl = Regex("<img[^>]*src=\"([^\"]+)\"").find(badge)?.groupValues?.getOrNull(1)?.trim()

        // The name is taken from the text of the first inner span, or else from the opening tag's
        // title attribute, and is then entity-decoded and trimmed.
        var fullName = Regex("<span>([^<]*)</span>").find(badge)?.groupValues?.getOrNull(1)?.trim()
        if (fullName.isNullOrEmpty()) {
            fullName = Regex("title=\"([^\"]*)\"").find(head)?.groupValues?.getOrNull(1)?.trim()
        }
        fullName = fullName?.decodeHtmlEntities()?.trim()

        var suffix: String? = null
        // Only badges without an image get a suffix. afterSpan is the text right after the badge's
        // opening tag, up to the next tag. When that text ends with the name, what comes before
        // the name becomes the suffix. Example: name "Pro" and afterSpan "★ Pro" give the suffix
        // "★".
        if (imageUrl.isNullOrEmpty()) {
            val afterSpan = Regex(">([^<>]*)$").find(head)?.groupValues?.getOrNull(1)?.trim()
                ?: badge.substringAfter('>').substringBefore('<').trim()
            if (afterSpan.isNotBlank()) {
                if (!fullName.isNullOrEmpty() && afterSpan.endsWith(fullName!!)) {
                    suffix = afterSpan.removeSuffix(fullName).trim().ifEmpty { null }
                } else if (fullName.isNullOrEmpty()) {
                    // With no name found elsewhere, that leading text becomes the name itself.
                    fullName = afterSpan.ifEmpty { null }
                }
            }
        }

        // A badge needs at least a name or an image. A coloured span with neither is reported as
        // no badge.
        if (fullName.isNullOrEmpty() && imageUrl.isNullOrEmpty()) return null

        // The arguments are positional: name, color, photo and display, then the suffix, which
        // fills OwnBadge's icon field. getAccountInfo exposes that field as badgeIcon.
        return OwnBadge(
            fullName?.takeIf { it.isNotEmpty() },
            badgeBg?.takeIf { it.isNotEmpty() },
            imageUrl?.takeIf { it.isNotEmpty() },
            if (photoOnly) "photo" else "full",
            suffix?.takeIf { it.isNotEmpty() },
        )
    }

    /**
     * &amp; is replaced first, so a double-encoded "&amp;lt;" becomes "<" in this single pass.
     * Only these six entities are handled; any other entity stays as written.
     */
    private fun String.decodeHtmlEntities(): String =
        replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&#39;", "'")

    suspend fun getBotCommands(groupId: Long): List<BotCommand> = try {
        val response = withAuthRetry {
            api.getBotCommands(groupId)
        }

        // A null response, or a missing or non-array commands field, gives an empty list. Entries
        // that are not objects are skipped, but one object that fails to decode throws and empties
        // the whole result through the catch.
        val element = response?.body()?.get("commands")
        if (element != null && element.isJsonArray) {
            element.asJsonArray.mapNotNull { item ->
                if (item is JsonObject) {
                    json.decodeFromString<BotCommand>(item.toString())
                } else {
                    null
                }
            }
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }

    suspend fun getChatInfo(gid: Long): ChatInfo? = try {
        val response = withAuthRetry { api.getChatInfo(gid) }
        val body = response?.body()
        // A body that has an error key counts as a failure whatever the error's value, and so does
        // a body that is not an object.
        if (body == null || !body.isJsonObject || body.asJsonObject.has("error")) {
            null
        } else {
            val info = json.decodeFromString<ChatInfo>(body.toString())
            // myId is stored only when no user id is stored yet (0), so this never replaces a
            // non-zero id already saved.
            if (info.myId != 0L) {
                if (prefs.getUserId() == 0L) {
                    prefs.setUserId(info.myId)
                }
            }
            info
        }
    } catch (e: Exception) {
        null
    }

    // The calls that fetch a bot callback, the online ids of a group, upload a profile photo and update the profile name.
    /**
     * Call a bot callback button.
     * Returns the response JSON, or null on failure.
     */
    suspend fun botCallback(messageId: Long, data: String): JsonObject? = try {
        // fetchCsrf runs inside the lambda, so a repeat after relogin sends a fresh token. The
        // token travels in the JSON body along with the message id and the callback data.
        withAuthRetry {
            var csrf = fetchCsrf()
            // Fall back to the stored token when none could be fetched
            if (csrf.isEmpty()) csrf = prefs.getCsrf() ?: ""
            api.botCallback(mapOf(
                "message_id" to messageId,
                "data" to data,
                "csrf_token" to csrf,
            ))
        }?.body()
    } catch (e: Exception) { null }

    /** Fetch the list of online user IDs in a group. */
    suspend fun getOnlineIds(gid: Long): List<Long> = try {
        // Entries that are not primitives are skipped. A missing online array or a failed call
        // gives an empty list, so "nobody online" and "could not tell" look the same to the
        // caller.
        withAuthRetry {
            api.getOnlineStatus(gid)
        }?.body()
            ?.getAsJsonArray("online")
            ?.mapNotNull { if (it.isJsonPrimitive) it.asLong else null }
            ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Upload profile photo to the server. Returns the image path from the response or null. */
    suspend fun uploadProfilePhoto(file: File): String? = try {
        withAuthRetry {
            var csrf = fetchCsrf()
            val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("profileImage", file.name, reqFile)
            val csrfBody = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
            api.uploadProfile(body, csrfBody)
        }?.body()
            ?.get("path")?.asString
    } catch (e: Exception) { null }

    /** Update display name on server. */
    suspend fun updateProfileName(name: String): Boolean = try {
        val resp = withAuthRetry {
            val csrf = fetchCsrf()
            api.updateProfileName(name, csrf)
        }
        // Success is judged only by a 2xx status; the body is not read.
        resp != null && resp.isSuccessful
    } catch (e: Exception) { false }

    suspend fun changePassword(oldPass: String, newPass: String): Result<String> {
        return try {
            // The token is fetched inside the lambda, so the repeat after a relogin uses the new
            // session's token.
            val r = withAuthRetry({ val c=fetchCsrf(); api.changePassword(oldPass,newPass,c) })
            val body = r?.body() ?: return Result.failure(Exception("خطا در ارتباط با سرور"))
            // success must read as true. The server's message is passed through in both outcomes,
            // with Persian fallback texts when it is absent.
            if (body.get("success")?.asBoolean == true)
                Result.success(body.get("message")?.takeIf{!it.isJsonNull}?.asString ?: "رمز عبور تغییر کرد")
            else Result.failure(Exception(body.get("message")?.takeIf{!it.isJsonNull}?.asString ?: "خطا در تغییر رمز"))
        } catch (e: Exception) { Result.failure(e) }
    }

    // Status sends this device's id; calls are CSRF-protected with the
    // action in the body.
    private suspend fun e2eeStatusRaw(): JsonObject {
        // E2eeManager is initialised with the stored user id before it is asked for this device's
        // id. At first login that id may still be 0; postLoginE2ee and e2eeInitialize initialise
        // again with the id from this response. Like e2eeCall, this bypasses withAuthRetry, so an
        // auth error shows up as the empty-body exception.
        E2eeManager.initialize(ctx, prefs.getUserId())
        return api.e2eeStatus(deviceId = E2eeManager.deviceId()).body()
            ?: throw Exception("پاسخ خالی از سرور")
    }

    private suspend fun e2eeCall(action: String, body: Map<String, Any>): JsonObject {
        // Fall back to the stored token when a fresh one could not be fetched
        var csrf = fetchCsrf()
        if (csrf.isEmpty()) csrf = prefs.getCsrf() ?: ""
        // The caller's map is copied, so adding action does not change it. An action key already
        // in the body is overwritten.
        val payload = HashMap<String, Any>(body)
        payload["action"] = action
        val response = api.e2eeCall(csrf, payload)
        // A non-2xx response has no parsed body in Retrofit, so it fails here with the
        // empty-response message before the error check below is reached.
        val obj = response.body() ?: throw Exception("پاسخ خالی از سرور")
        // A success field that is false fails even with a 200, and a missing success field counts
        // as success. The thrown message is the server's error code, which e2eeServerErrorText and
        // registerDevice match by substring.
        if (!response.isSuccessful || obj.has("success") && !obj.get("success").asBoolean) {
            throw Exception(if (obj.has("error")) obj.get("error").asString else "e2ee_request_failed")
        }
        return obj
    }

    private fun parseDevice(o: JsonObject): E2eeDevice {
        // otkKey is null when there is no otk object or when its key is null. ensureSessions needs
        // this key to open a new outbound session to the device.
        val otk = o.getAsJsonObject("otk")?.get("key")?.takeIf { !it.isJsonNull }?.asString
        // These are the fields verifyChatState signs over. They are copied unchanged, so the
        // signature check sees the exact strings the server sent.
        return E2eeDevice(
            userId = o.get("user_id")?.takeIf { !it.isJsonNull }?.asLong ?: 0,
            deviceId = o.get("device_id")?.asString ?: "",
            curve25519 = o.get("curve25519")?.asString ?: "",
            ed25519 = o.get("ed25519")?.asString ?: "",
            accountSig = o.get("account_sig")?.asString ?: "",
            deviceSig = o.get("device_sig")?.asString ?: "",
            platform = o.get("platform")?.takeIf { !it.isJsonNull }?.asString ?: "",
            name = o.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "",
            otkKey = otk
        )
    }

    private fun parseChatState(obj: JsonObject): E2eeChatState {
        // Devices are collected twice: grouped under their member for signature checks, and in one
        // flat list that claimKeys and e2eeEncryptPayload use.
        val members = mutableListOf<E2eeMember>()
        val devices = mutableListOf<E2eeDevice>()
        obj.getAsJsonArray("members")?.forEach { m ->
            val mo = m.asJsonObject
            val uid = mo.get("user_id").asLong
            val mDevices = mutableListOf<E2eeDevice>()
            mo.getAsJsonArray("devices")?.forEach { d ->
                val dev = parseDevice(d.asJsonObject).copy(userId = uid)
                mDevices.add(dev)
                devices.add(dev)
            }
            members.add(
                E2eeMember(
                    userId = uid,
                    username = mo.get("username")?.takeIf { !it.isJsonNull }?.asString ?: "",
                    identityPub = mo.get("identity_pub")?.takeIf { !it.isJsonNull }?.asString,
                    isBot = mo.get("is_bot")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
                    isService = mo.get("is_service")?.takeIf { !it.isJsonNull }?.asBoolean ?: false,
                    devices = mDevices
                )
            )
        }
        val missing = mutableListOf<String>()
        // missing holds the usernames the server reports as not ready. An entry without a username
        // adds "".
        obj.getAsJsonArray("missing")?.forEach { missing.add(it.asJsonObject.get("username")?.takeIf { m -> !m.isJsonNull }?.asString ?: "") }
        // chat_id, enabled, ready and the type flags default to 0 or false when absent. epoch
        // decides whether the stored outbound group session can still be reused.
        return E2eeChatState(
            chatId = obj.get("chat_id")?.asLong ?: 0,
            enabled = obj.get("enabled")?.asBoolean ?: false,
            ready = obj.get("ready")?.asBoolean ?: false,
            reason = obj.get("reason")?.takeIf { !it.isJsonNull }?.asString ?: "",
            epoch = obj.get("epoch")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
            isPrivate = obj.get("is_private")?.asBoolean ?: false,
            isChannel = obj.get("is_channel")?.asBoolean ?: false,
            missing = missing,
            members = members,
            devices = devices
        )
    }

    // The fetch and verification of chat E2EE state, and the post-login E2EE setup.
    suspend fun e2eeChatState(gid: Long): Result<E2eeChatState> {
        return try {
            // Called without withAuthRetry. An auth failure comes back as a non-2xx with no body
            // and so produces the empty-response failure.
            val response = api.e2eeChatState(chatId = gid)
            val body = response.body() ?: return Result.failure(Exception("پاسخ خالی از سرور"))
            if (!response.isSuccessful || (body.has("success") && !body.get("success").asBoolean)) {
                val msg = body.get("error")?.takeUnless { it.isJsonNull }?.asString
                return Result.failure(Exception(msg ?: "chat_state_failed"))
            }
            val state = parseChatState(body)
            // هویت و امضای دستگاه‌های اعضا پیش از بازگرداندن state بررسی می‌شود.
            verifyChatState(state).exceptionOrNull()?.let { return Result.failure(it) }
            Result.success(state)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * اعتبارسنجی state یک چت: کلید هویت هر عضو با دفتر TOFU مقایسه می‌شود (بار اول پین
     * می‌شود؛ تغییر آن فقط برای حساب سرویس پذیرفته و دوباره پین می‌شود) و امضای هر دستگاه
     * با همان کلید هویت بررسی می‌شود. عضوی که کلید هویت ندارد رد می‌شود.
     */
    private fun verifyChatState(state: E2eeChatState): Result<Unit> {
        for (m in state.members) {
            // A member without an identity key fails the whole chat, so a single member who has
            // not enrolled blocks both sending and decrypting for everyone in it.
            val pinned = m.identityPub
                ?: return Result.failure(Exception("کلید هویت ${m.username} موجود نیست"))
            // Trust on first use: the first key seen for a user is pinned and accepted. A
            // different key later is accepted and pinned again only for service accounts. For a
            // normal user, with A pinned and B reported, the state fails and sending stops.
            val trusted = E2eeManager.getTrustedIdentity(m.userId)
            val changed = trusted != null && trusted != pinned
            if (trusted == null) {
                E2eeManager.pinIdentity(m.userId, pinned)
            } else if (changed) {
                if (m.isService) {
                    E2eeManager.pinIdentity(m.userId, pinned)
                } else {
                    return Result.failure(Exception(
                        "کلید هویت ${m.username} تغییر کرده است؛ تا تأیید شما ارسال متوقف است"))
                }
            }
            for (dev in m.devices) {
                // The signed record is rebuilt field by field, with user_id as a string. Any
                // difference in values from what the device signed makes verification fail.
                val signedPayload = JSONObject()
                    .put("user_id", m.userId.toString())
                    .put("device_id", dev.deviceId)
                    .put("platform", dev.platform)
                    .put("name", dev.name)
                    .put("curve25519", dev.curve25519)
                    .put("ed25519", dev.ed25519)
                    .put("account_sig", dev.accountSig)
                    .put("device_sig", dev.deviceSig)
                // Verification uses the pinned identity key, so a device listed by the server but
                // signed by a different identity is rejected.
                if (!E2eeManager.verifyDeviceRecord(signedPayload, pinned)) {
                    Log.w("IxtanexE2EE", "device_sig failed: user=${m.username}(${m.userId}) device=${dev.deviceId} platform=${dev.platform} name=${dev.name} idPubPrefix=${pinned.take(12)}")
                    return Result.failure(Exception(
                        "امضای دستگاه ${m.username} (device ${dev.deviceId.take(8)}) معتبر نیست"))
                }
            }
        }
        return Result.success(Unit)
    }

    /**
     * راه‌اندازی E2EE پس از ورود: اگر این دستگاه در فهرست دستگاه‌های فعال سرور نباشد
     * با رمز عبور حساب دوباره ثبت می‌شود، وگرنه پیام‌های معلق پردازش و کلید pk بارگذاری می‌شود.
     */
    suspend fun postLoginE2ee(
        password: String,
        deviceName: String = defaultDeviceName()
    ): Result<E2eeState> {
        // Network or empty-body failures of the status call are returned as Result.failure.
        // Server-side states found below come back as successful results that carry an E2eeState.
        val status = try {
            e2eeStatusRaw()
        } catch (e: Exception) {
            return Result.failure(e)
        }

        // The server's user_id wins over the stored one. A value of 0 or below skips both the save
        // and the re-initialisation.
        val userId = status.get("user_id")?.takeUnless { it.isJsonNull }?.asLong ?: prefs.getUserId()
        if (userId > 0L) {
            prefs.setUserId(userId)
            E2eeManager.initialize(context, userId)
        }

        // Checks run in order: schema first, then enrollment. An absent flag counts as not ready
        // or not enrolled.
        if (status.get("schema_ready")?.asBoolean != true) {
            return Result.success(E2eeState.Error("مایگریشن رمزنگاری روی سرور اجرا نشده است؛ بعداً تلاش کنید"))
        }
        if (status.get("enrolled")?.asBoolean != true) {
            return Result.success(E2eeState.NotInitialized)
        }

        // A local device that cannot be loaded is treated like no device at all, which leads to
        // re-registration.
        val device: JSONObject? = try {
            E2eeManager.loadDevice()
        } catch (e: Exception) {
            null
        }

        val activeIds = ArrayList<String>()
        // Only devices whose status is exactly "active" count. A revoked device is left out, so
        // the test below re-registers it.
        status.getAsJsonArray("devices")?.forEach { element ->
            val dev = element.asJsonObject
            if (dev.get("status")?.asString == "active") {
                activeIds.add(dev.get("device_id").asString)
            }
        }

        // Re-registers when there is no local device or the server no longer lists it as active.
        // Otherwise the normal path below runs.
        if (device == null || !activeIds.contains(device.getString("deviceId"))) {
            Log.w("IxtanexE2EE",
                "device re-register: local=${device?.getString("deviceId") ?: "none"} active=${activeIds.size}")
            // A blank password stops here with Locked, even when an identity is stored locally and
            // registerDevice might not need the password.
            if (password.isBlank()) {
                return Result.success(E2eeState.Locked("برای افزودن این دستگاه رمز عبور حساب لازم است"))
            }
            val registered = registerDevice(password, status, deviceName)
            if (!registered.isSuccess) {
                val err = registered.exceptionOrNull()
                // A wrong password or a missing bundle becomes Locked, so the UI can ask again.
                // Known server codes become Error with readable text, and anything else is
                // returned as a failure.
                if (err is E2eeUnlockFailedException) {
                    return Result.success(E2eeState.Locked(
                        err.message ?: "رمز عبور با کلید پشتیبان حساب مطابقت ندارد"))
                }
                val message = err?.message ?: "ثبت دستگاه ناموفق"
                val serverText = e2eeServerErrorText(message)
                return if (serverText != null) {
                    Result.success(E2eeState.Error(serverText))
                } else {
                    Result.failure(err ?: Exception(message))
                }
            }
            try {
                processE2eePending()
            } catch (e: Exception) {
                // پردازش پیام‌های معلق اختیاری است و شکستش ورود را متوقف نمی‌کند
            }
            return Result.success(E2eeState.Ready)
        }

        try {
            processE2eePending()
        } catch (e: Exception) {
            // پردازش پیام‌های معلق اختیاری است و شکستش ورود را متوقف نمی‌کند
        }
        try {
            // The PK key pair is created and its public part uploaded only when no private key is
            // stored. Decrypting "svc" messages in e2eeDecrypt needs that private key. A failed
            // upload is tried again on a later login, because the check repeats each time.
            if (E2eeManager.loadPkPrivateKey() == null) {
                val pkPub = E2eeManager.ensurePkKeyPair()
                e2eeCall("upload_keys", mapOf(
                    "device_id" to device.getString("deviceId"),
                    "pk_enc_pub" to pkPub
                ))
            }
        } catch (e: Exception) {
            // بارگذاری کلید pk در ورود بعدی دوباره امتحان می‌شود
        }
        return Result.success(E2eeState.Ready)
    }

    suspend fun e2eeUnlockAndEnroll(password: String, deviceName: String): Result<Unit> {
        // Maps the post-login state onto a single result. An account not yet enrolled is enrolled
        // right away with the same password and device name. A failure of postLoginE2ee itself is
        // returned unchanged.
        return when (val s = postLoginE2ee(password, deviceName).getOrElse { return Result.failure(it) }) {
            is E2eeState.Ready -> Result.success(Unit)
            is E2eeState.Locked -> Result.failure(Exception(s.message))
            is E2eeState.NotInitialized -> e2eeInitialize(password, deviceName)
            is E2eeState.Error -> Result.failure(Exception(s.message))
        }
    }

    /** وضعیت رمزنگاری خود کاربر؛ خطا به Result.failure تبدیل می‌شود. */
    suspend fun e2eeStatus(): Result<JsonObject> = try {
        Result.success(e2eeStatusRaw())
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * فعال‌سازی رمزنگاری برای حساب. سمت‌کلاینت seed/bundle را می‌سازد و فقط محموله‌های
     * wrap‌شده را با فرمان init به سرور می‌فرستد. پس از init، هویت و دستگاه محلی از همان
     * مقادیر ذخیره می‌شوند.
     */
    suspend fun e2eeInitialize(password: String, deviceName: String = defaultDeviceName()): Result<Unit> {
        // runCatching turns any throw below into a failure. recoverCatching then rethrows it, with
        // a known server code mapped to Persian text or else the original message.
        return runCatching<Unit> {
            val status = e2eeStatusRaw()
            val uid = status.get("user_id")?.takeIf { !it.isJsonNull }?.asLong
                ?: prefs.getUserId()
            if (uid > 0) prefs.setUserId(uid)
            E2eeManager.initialize(ctx, uid)
            // این خطا مستقیم برگردانده می‌شود و از نگاشت خطای سرور عبور نمی‌کند
            if (status.get("enrolled")?.asBoolean == true)
                return Result.failure(Exception("این حساب قبلاً رمزنگاری را فعال کرده است؛ از «ثبت دستگاه» استفاده کنید"))

            // The identity seed, the bundle, the device account and the keys are first built in
            // memory. Seed and device are saved locally only after the server accepts init, so a
            // rejected init leaves no local identity or device behind.
            val seed = E2eeManager.generateIdentitySeed()
            val identityPub = E2eeManager.identityPublic(seed)
            // The bundle wraps the seed with the account password and the user id. registerDevice
            // and e2eeChangePassword unwrap it with the same pair.
            val identityBundle = E2eeManager.wrapBundle(seed, identityPub, password, uid)
            val (account, deviceId) = E2eeManager.createDeviceAccount()
            val doc = E2eeManager.signedDeviceRecord(account, seed, uid, deviceId, "android", deviceName)
            // کلید عمومی PK به سند دستگاه افزوده می‌شود
            val pubPk = E2eeManager.ensurePkKeyPair()
            doc.put("pk_enc_pub", pubPk)
            // The first device publishes 50 one-time keys. Devices registered later through
            // registerDevice publish 30.
            val otks = E2eeManager.generateOneTimeKeys(account, 50)
            val fallback = E2eeManager.generateFallbackKey(account)

            // Values built with org.json are turned into plain maps and lists through Gson so the
            // request body can be serialised. A missing fallback key is sent as an empty object.
            val body = mapOf<String, Any>(
                "identity_pub" to identityPub,
                "bundle" to identityBundle,
                "device" to gson.fromJson(doc.toString(), Map::class.java),
                "otks" to gson.fromJson(otks.toString(), List::class.java),
                "fallback" to (fallback?.let { gson.fromJson(it.toString(), Map::class.java) } ?: emptyMap<String, Any>()),
            )
            e2eeCall("init", body)
            // پس از موفقیت سرور، کلیدها را محلی پر کن
            E2eeManager.saveIdentity(seed, identityPub)
            E2eeManager.saveDevice(account, deviceId)
            // پیام‌های رمزِ در انتظار را همین حالا پردازش کن؛ خطای آن نتیجه را تغییر نمی‌دهد
            try {
                processE2eePending()
            } catch (e: Exception) {
            }
        }.recoverCatching { e ->
            throw Exception(e2eeServerErrorText(e.message.orEmpty()) ?: e.message ?: "فعال‌سازی رمزنگاری ناموفق بود")
        }
    }

    // ‎E2EE--- ثبت دستگاه + انتشار کلیدهای یک‌بارمصرف.
    // دستگاهِ لغوشده (device_revoked/conflict) → پاکسازی و کار را برای یک‌بار دیگر شروع کن.
    private suspend fun registerDevice(ixtanexPassword: String, materials: JsonObject, deviceName: String): Result<Unit> = runCatching {
        // The identity is the stored one when present. Otherwise the server bundle is unwrapped
        // with the password and saved. A missing bundle and a failed unwrap both throw
        // E2eeUnlockFailedException, which postLoginE2ee turns into Locked.
        val identity = E2eeManager.loadIdentity() ?: run {
            val bundle = materials.get("bundle").takeIf { it != null && !it.isJsonNull }?.asString
                ?: throw E2eeUnlockFailedException("نسخه پشتیبان کلید حساب پیدا نشد")
            try {
                E2eeManager.unwrapBundle(bundle, ixtanexPassword, prefs.getUserId())
            } catch (e: Exception) {
                throw E2eeUnlockFailedException("رمز عبور با کلید پشتیبان حساب مطابقت ندارد")
            }.also { E2eeManager.saveIdentity(it.first, it.second) }
        }
        // سازگاری: کلید هویت ذخیره‌شده با کلید ثبت‌شده در سرور باید یکی باشد
        val registeredPub = materials.get("identity_pub").takeIf { it != null && !it.isJsonNull }?.asString
        // A missing identity_pub skips the check. A mismatch stops the method before anything is
        // registered.
        if (registeredPub != null && registeredPub != identity.second) {
            throw Exception("کلید هویت حساب با سرور مطابقت ندارد؛ عملیات متوقف شد")
        }
        val stored = try {
            E2eeManager.loadDevice()
        } catch (e: Exception) {
            null
        }
        val account: OlmAccount
        val deviceId: String
        // An existing local device is reused by unpickling its Olm account with the stored key,
        // keeping its device id. Otherwise a new account and id are created.
        if (stored != null) {
            account = OlmAccount()
            account.unpickle(E2eeManager.b64Decode(stored.getString("pickle")), E2eeManager.b64Decode(stored.getString("pickleKey")))
            deviceId = stored.getString("deviceId")
        } else {
            val fresh = E2eeManager.createDeviceAccount()
            account = fresh.first
            deviceId = fresh.second
        }
        val record = E2eeManager.signedDeviceRecord(account, identity.first,
            prefs.getUserId(), deviceId, "android", deviceName)
        record.put("pk_enc_pub", E2eeManager.ensurePkKeyPair())
        // 30 fresh one-time keys are generated from this account for the server to hand out. They
        // come from the same account that is saved once registration succeeds.
        val oneTimeKeys = E2eeManager.generateOneTimeKeys(account, 30)
        val fallback = E2eeManager.generateFallbackKey(account)
        try {
            @Suppress("UNCHECKED_CAST")
            e2eeCall("register_device", mapOf(
                "device" to gson.fromJson(record.toString(), Map::class.java) as Map<String, Any?>,
                "otks" to gson.fromJson(oneTimeKeys.toString(), List::class.java) as List<Any?>,
                "fallback" to (fallback?.let { gson.fromJson(it.toString(), Map::class.java) } ?: emptyMap<String, Any?>())
            ))
        } catch (e: Exception) {
            // ‎E2EE--- فقط رد صریح سرور (کدهای انگلیسی ثابت) باعث پاکسازی می‌شود، نه هر خطای شبکه
            val msg = e.message.orEmpty()
            // Only a revoked or conflicting device leads to a second attempt: the local device is
            // forgotten and registerDeviceInternal registers a brand-new account and id. Any other
            // error propagates into the runCatching failure.
            val revoked = msg.contains("device_revoked") || msg.contains("device_conflict")
            if (!revoked) throw e
            E2eeManager.forgetDevice()
            // The return leaves registerDevice with the inner result. registerDeviceInternal does
            // not call back into registerDevice, so there is exactly one extra attempt.
            return registerDeviceInternal(ixtanexPassword, materials, deviceName, true)
        }
        // The device is saved only after the server has accepted it.
        E2eeManager.saveDevice(account, deviceId)
    }

    // ── E2EE: مدیریت دستگاه و ارسال/دریافت پیام رمزشده ──────────
    private suspend fun registerDeviceInternal(
        password: String, status: JsonObject, deviceName: String, fresh: Boolean,
    ): Result<Unit> {
        // Needs a stored identity, which registerDevice has loaded or saved before calling.
        // Without one it reports the unlock failure. A new account and device id are created on
        // every call.
        val identity = E2eeManager.loadIdentity()
            ?: return Result.failure(
                E2eeUnlockFailedException("نسخه پشتیبان کلید حساب پیدا نشد"))
        val (account, deviceId) = E2eeManager.createDeviceAccount()
        val device = E2eeManager.signedDeviceRecord(
            account, identity.first, prefs.getUserId(), deviceId, "android", deviceName)
        device.put("pk_enc_pub", E2eeManager.ensurePkKeyPair())
        val otks = E2eeManager.generateOneTimeKeys(account, 30)
        val fallback = E2eeManager.generateFallbackKey(account)

        // only a failure of the server registration is turned into a failed Result
        try {
            val payload = mapOf(
                "device" to gson.fromJson(device.toString(), Map::class.java),
                "otks" to gson.fromJson(otks.toString(), List::class.java),
                "fallback" to (fallback?.let { gson.fromJson(it.toString(), Map::class.java) }
                    ?: emptyMap<String, Any>()),
            )
            e2eeCall("register_device", payload)
        } catch (e: Throwable) {
            return Result.failure(e)
        }

        E2eeManager.saveDevice(account, deviceId)
        return Result.success(Unit)
    }

    private suspend fun requireUnlocked() {
        E2eeManager.initialize(ctx, prefs.getUserId())
        // Loading the device unpickles the stored account. A failure is only logged, and the check
        // below decides the outcome.
        if (!E2eeManager.isUnlocked()) {
            try { E2eeManager.loadDevice() } catch (e: Throwable) {
                Log.w("IxtanexE2EE", "device unlock failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        if (!E2eeManager.isUnlocked()) throw Exception("کلیدهای دستگاه باز نشده‌اند")
    }

    /** کلیدهای عمومی دستگاه‌ها + دریافت کلید یک‌بارمصرف برای گفتگو. */
    private suspend fun claimKeys(
        gid: Long,
        state: E2eeChatState,
        deviceIds: List<String>,
    ): Map<String, E2eeDevice> {
        // An empty request sends nothing. ensureSessions passes only devices that lack a session,
        // so once sessions exist this is the usual case.
        if (deviceIds.isEmpty()) return emptyMap()
        val resp = e2eeCall("claim_keys", mapOf("chat_id" to gid, "devices" to deviceIds))
        // دستگاه‌های ناشناخته رد می‌شوند — از همان read-model امضاشده ساخته شده‌اند
        val known = state.devices.associateBy(E2eeDevice::deviceId)
        return buildMap {
            resp.getAsJsonArray("devices")?.forEach {
                val d = parseDevice(it.asJsonObject)
                // Every returned device must be in the verified chat state with the same
                // curve25519 and ed25519 keys. One mismatch or unknown device fails the whole
                // claim, so keys that differ from the signed list are not used.
                val k = known[d.deviceId]
                    ?: throw Exception("دستگاه ناشناخته در پاسخ کلیدها")
                if (k.curve25519 != d.curve25519 || k.ed25519 != d.ed25519)
                    throw Exception("کلید دستگاه با فهرست امضاشده مطابقت ندارد")
                put(d.deviceId, d)
            }
        }
    }

    /** نشست خروجی بین این دستگاه و دستگاه‌های هدف (حافظه → OTK). */
    private suspend fun ensureSessions(
        state: E2eeChatState,
        deviceIds: List<String>,
    ): Map<String, OlmSession> {
        // Keys are claimed only for devices that have no stored session. The returned map still
        // covers every requested device.
        val missing = deviceIds.filter { E2eeManager.loadSession(it) == null }
        val keys = claimKeys(state.chatId, state, missing)
        return deviceIds.associateWith { did ->
            E2eeManager.loadSession(did) ?: run {
                // A device whose claim brought no one-time key makes the whole call throw. The
                // send fails, so no room key goes to any of the new devices in that round.
                val k = keys[did]?.otkKey
                    ?: throw Exception("کلید یک‌بارمصرف دستگاه موجود نیست")
                val session = E2eeManager.createOutboundSession(keys[did]!!.curve25519, k)
                // Each new session is saved as soon as it is created, before the next device is
                // handled.
                E2eeManager.saveSession(did, session)
                session
            }
        }
    }

    /** ارسال پیام‌های send-to-device؛ فهرست خالی چیزی نمی‌فرستد. */
    private suspend fun sendToDevice(gid: Long, messages: List<Map<String, Any?>>) {
        if (messages.isEmpty()) return
        e2eeCall("send_to_device", mapOf(
            "chat_id" to gid, "sender_device" to E2eeManager.deviceId(), "messages" to messages))
    }

    /**
     * Builds an end-to-end encrypted payload for a group chat: checks the chat state,
     * reuses or creates the outbound group session, shares its room key with devices
     * that lack it, and returns the "C2:"-prefixed envelope.
     */
    suspend fun e2eeEncryptPayload(
        gid: Long,
        type: String,
        body: Any?,
        replyTo: Long,
        target: Long = 0L,
    ): Result<String> {
        return try {
            // requireUnlocked throws when the device keys cannot be opened. The catch below
            // returns that as a failure.
            requireUnlocked()
            // The chat state is fetched and verified again on every send, so a changed identity
            // key or a bad device signature stops the send.
            val state = e2eeChatState(gid).getOrException()
            if (!state.ready) {
                // The missing usernames are appended to the message, joined with a Persian comma.
                val extra = if (state.missing.isEmpty()) "" else ": " + state.missing.joinToString("، ")
                return Result.failure(Exception("رمزنگاری سرتاسری آماده نیست$extra"))
            }
            // Channels, and chats whose reason is bot_member, are refused even when the state
            // reports ready.
            if (state.isChannel || state.reason == "bot_member") {
                return Result.failure(Exception("این گفتگو رمزنگاری سرتاسری ندارد"))
            }
            val myId = prefs.getUserId()
            val myDevice = E2eeManager.deviceId()
            // cid is a random id written into both the inner plaintext and the outer envelope.
            // e2eeDecrypt rejects the message when the two differ.
            val cid = E2eeManager.randomHex(16)
            val now = System.currentTimeMillis()
            // The inner plaintext repeats the conversation, sender, device, cid and type.
            // e2eeDecrypt compares all of them with the envelope. mid is the edit target, or 0 for
            // a new message.
            val plain = JSONObject()
                .put("v", 2)
                .put("conv", gid.toString())
                .put("sender", myId.toString())
                .put("device", myDevice)
                .put("cid", cid)
                .put("mid", target)
                .put("type", type)
                .put("body", body)
                .put("reply_to", replyTo)
                .put("ts", now)
                .toString()
            // Reuse the outbound session while it matches the epoch, has fewer than 100
            // messages and is at most a week old; otherwise create one and escrow its key,
            // ignoring any escrow failure.
            val out = E2eeManager.getOutboundGroup(gid)?.takeIf {
                // Example: a session from epoch 3 with count 99, created 2 days ago, is reused
                // while the chat is still at epoch 3. At count 100, at 8 days old, or at epoch 4,
                // a new session is created and its key escrowed.
                it.getInt("epoch") == state.epoch && it.getInt("count") < 100 &&
                    System.currentTimeMillis() - it.getLong("created") <= 7L * 24 * 60 * 60 * 1000
            } ?: E2eeManager.createOutboundGroup(gid, state.epoch).also { fresh ->
                runCatching { escrowPut(gid, fresh.getString("sid"), fresh.getString("key")) }
            }
            val sid = out.getString("sid")
            // The sender also stores its own outbound key as an inbound session, so this device
            // can decrypt the messages it sent.
            if (E2eeManager.getInboundGroup(gid, sid) == null) {
                E2eeManager.storeInboundGroup(gid, sid, out.getString("key"))
            }
            // Share room key with devices that don't have it
            val shared = out.getJSONArray("shared")
            // shared records the devices that already received this session's key. It is stored
            // with the outbound session, so each device gets the key once per session.
            val sharedSet = (0 until shared.length()).map { shared.getString(it) }.toMutableSet()
            // Only this device is left out; every other device in the verified state, including
            // the user's own other devices, gets the key.
            val newDevices = state.devices.map { it.deviceId }.filter { it != myDevice && !sharedSet.contains(it) }
            if (newDevices.isNotEmpty()) {
                val sessions = ensureSessions(state, newDevices)
                val messages = mutableListOf<Map<String, Any?>>()
                for (deviceId in newDevices) {
                    val session = sessions[deviceId] ?: continue
                    val key = JSONObject()
                        .put("v", 2)
                        .put("kind", "room_key")
                        .put("conv", gid.toString())
                        .put("sid", out.getString("sid"))
                        .put("key", out.getString("key"))
                        .put("epoch", out.getInt("epoch"))
                        .put("sender", myId.toString())
                        .put("device", E2eeManager.deviceId())
                    // The room key is Olm-encrypted separately for each device. olm_type tells the
                    // receiver whether it is a pre-key message, which processE2eePending accepts
                    // for opening a new session.
                    val encrypted = E2eeManager.encryptOlm(session, key.toString())
                    messages += mapOf(
                        "recipient_device" to deviceId,
                        "kind" to "room_key",
                        "olm_type" to encrypted.mType,
                        "body" to encrypted.mCipherText
                    )
                    // An Olm session changes with every encrypt, so it is saved after each use.
                    E2eeManager.saveSession(deviceId, session)
                    sharedSet.add(deviceId)
                }
                // Keys go out before the message itself is encrypted. The shared list is saved
                // only after send_to_device succeeds, so after a failed send the next message
                // tries the same devices again.
                sendToDevice(gid, messages)
                out.put("shared", JSONArray(sharedSet.toList()))
                E2eeManager.saveOutboundGroup(gid, out)
            }
            val session = out.get("session") as OlmOutboundGroupSession
            // The index is read before encrypting, and it is the index this ciphertext uses.
            // e2eeDecrypt compares the decrypted index with this value.
            val idx = session.messageIndex()
            val ct = E2eeManager.encryptGroup(session, plain)
            // The count goes up with every message and is saved with the session, feeding the
            // 100-message limit above.
            out.put("count", out.getInt("count") + 1)
            E2eeManager.saveOutboundGroup(gid, out)
            // Only routing data, the session id, the index and the ciphertext are in the clear.
            // The text and the reply target stay inside ct.
            val payload = JSONObject()
                .put("v", 2)
                .put("proto", "ixtanex")
                .put("alg", "megolm")
                .put("conv", gid.toString())
                .put("sender", myId.toString())
                .put("device", myDevice)
                .put("cid", cid)
                .put("type", type)
                .put("ts", now)
                .put("epoch", out.getInt("epoch"))
                .put("sid", out.getString("sid"))
                .put("idx", idx)
                .put("ct", ct)
            // With an edit target, the envelope type becomes "edit" and carries target, which
            // e2eeDecrypt matches against the inner mid.
            if (target > 0) {
                payload.put("type", "edit")
                payload.put("target", target)
            }
            // The C2: prefix is how decryptChatPreview, e2eeDecrypt, e2eeNotificationPreview and
            // forwardSmart recognise encrypted content.
            return Result.success("C2:" + payload.toString())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ارسال متن E2EE
    suspend fun e2eeSendText(gid: Long, text: String, replyTo: Long = 0L): Result<JsonObject> {
        // The ciphertext goes in the e2ee field with enc 2 and empty text. sendMessage does not
        // queue such sends in the outbox.
        val payload = e2eeEncryptPayload(gid,"text",text,replyTo).getOrElse { return Result.failure(it) }
        return sendMessage(gid, "", replyTo, enc = 2, e2ee = payload)
    }

    // ارسال لوکیشن E2EE
    suspend fun e2eeSendLocation(gid: Long, lat: Double, lng: Double, caption: String, replyTo: Long = 0L): Result<JsonObject> {
        val payload = e2eeEncryptPayload(gid,"location",mapOf("lat" to lat,"lng" to lng),replyTo).getOrElse { return Result.failure(it) }
        return sendMessage(gid, "", replyTo, enc = 2, e2ee = payload)
    }

    // ویرایش پیام E2EE
    suspend fun e2eeEditText(gid: Long, messageId: Long, text: String): Result<JsonObject> {
        // Encrypts with type "edit" and the message id as target, so both the envelope and the
        // inner plaintext say edit.
        val payload = e2eeEncryptPayload(gid,"edit",text,0L,messageId).getOrElse { return Result.failure(it) }
        return try {
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            // Goes straight to api without withAuthRetry, so an auth failure comes back as a
            // failed result and not as a relogin.
            val r    = api.editMessage(csrf, mapOf("id" to messageId, "e2ee" to payload, "enc" to 2))
            if (r.isSuccessful && r.body()?.get("success")?.asBoolean == true)
                Result.success(r.body()!!)
            else Result.failure(Exception(r.body()?.get("error")?.asString ?: "خطا در ویرایش"))
        } catch (e: Exception) { Result.failure(e) }
    }

    // رمزنگاری فایل قبل آپلود
    fun e2eeEncryptFile(file: File): JSONObject {
        return E2eeManager.encryptFile(file.readBytes())
    }

    // آپلود فایل رمزنگاری‌شده
    suspend fun e2eeUploadFile(gid: Long, file: File, kind: String = "document"): Result<JSONObject> {
        return try {
            // The whole file is read into memory and encrypted. Only ciphertext is uploaded, under
            // the fixed name e2ee.bin, and the real name travels inside the encrypted message.
            val enc = E2eeManager.encryptFile(file.readBytes())
            val encB= enc.get("bytes") as ByteArray
            val csrf= fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            val body= MultipartBody.Part.createFormData("file","e2ee.bin",
                encB.toRequestBody("application/octet-stream".toMediaTypeOrNull()))
            val r   = api.e2eeUploadFile(body,
                gid.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                kind.toRequestBody("text/plain".toMediaTypeOrNull()),
                csrf.toRequestBody("text/plain".toMediaTypeOrNull()))
            val resBody = r.body() ?: return Result.failure(Exception("پاسخ خالی از سرور"))
            if (r.isSuccessful && resBody.get("success")?.asBoolean == true)
                // The returned metadata pairs the server's file id with the key, nonce, size and
                // hash that stay on the client. Callers put it inside the encrypted message.
                Result.success(JSONObject()
                    .put("id",  resBody.get("id").asString)
                    .put("key", enc.getString("key"))
                    .put("nonce",enc.getString("nonce"))
                    .put("size",enc.getInt("size"))
                    .put("sha256",enc.getString("sha256"))
                    .put("name", file.name)
                    .put("mime", "application/octet-stream"))
            else Result.failure(Exception(resBody.get("error")?.asString ?: "خطا در آپلود رمزنگاری\u200cشده"))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun e2eeSendMedia(
        gid: Long,
        file: File,
        kind: String,
        replyTo: Long = 0,
        duration: Int = 0,
        waveform: String? = null,
        caption: String = "",
    ): Result<JsonObject> {
        // Uploads first, then encrypts a message that embeds the file metadata. If the encrypt
        // step fails, the uploaded blob is not referenced by any message.
        val up = e2eeUploadFile(gid, file, kind)
        up.exceptionOrNull()?.let { return Result.failure(it) }
        val meta = up.getOrThrow()
        // Duration and waveform are added only when given, as they are for voice messages.
        if (duration > 0) meta.put("duration", duration)
        if (!waveform.isNullOrBlank()) meta.put("waveform", waveform)
        val payload = mapOf<String, Any>(
            "file" to (gson.fromJson(meta.toString(), Map::class.java) as Map<String, Any>),
            "caption" to caption
        )
        val enc = e2eeEncryptPayload(gid, kind, payload, replyTo)
        enc.exceptionOrNull()?.let { return Result.failure(it) }
        // فرستادن فقط بلوب رمزشده
        return sendMessage(gid, text = "", replyTo = replyTo, e2ee = enc.getOrThrow(), enc = 2)
    }

    /** دانلود فایل رمزنگاری‌شده و رمزگشایی محلی → فایل موقت روی دستگاه */
    suspend fun e2eeDownloadFile(meta: JSONObject): Result<File> { return try {
        val id = meta.getString("id")
        val resp = api.e2eeDownloadFile(id)
        if (!resp.isSuccessful) Result.failure(Exception("دریافت فایل شکست خورد"))
        else {
            val bytes = resp.body()?.bytes() ?: return Result.failure(Exception("فایل خالی است"))
            // decryptFile receives the expected size (-1 when absent) and the sha256 ("" when
            // absent) together with the key and the nonce.
            val plain = E2eeManager.decryptFile(
                bytes, meta.getString("key"), meta.getString("nonce"),
                meta.optInt("size", -1), meta.optString("sha256", ""),
            )
            val dir = File(ctx.cacheDir, "e2ee_plain").apply { mkdirs() }
            val base = dir.canonicalFile
            // The server's id names the file. The canonical-path check refuses ids that resolve
            // outside the e2ee_plain folder, such as "../x", or to the folder itself.
            val out = File(dir, id)
            val target = out.canonicalFile
            if (target == base || !target.toPath().startsWith(base.toPath())) {
                return Result.failure(Exception("نام فایل نامعتبر است"))
            }
            // The plaintext is written to the app cache and overwrites an earlier download with
            // the same id. Callers are responsible for deleting it.
            out.writeBytes(plain)
            Result.success(out)
        }
    } catch (e: Exception) { Result.failure(e) } }

    /**
     * واکشی و رمزگشایی پیام‌های منتظر. کلیدهای گروه را ذخیره و شناسهٔ پیام‌های
     * پردازش‌شده را تأیید (ack) می‌کند؛ تعداد آن‌ها را برمی‌گرداند.
     */
    suspend fun processE2eePending(): Int {
        requireUnlocked()
        // At most 100 waiting messages are fetched per call; later ones wait for the next call.
        val pending = e2eeCall("pending", mapOf("device_id" to E2eeManager.deviceId(), "limit" to 100))
        val ackIds = JSONArray()
        var processed = 0
        for (el in (pending.getAsJsonArray("messages") ?: return 0)) {
            val o = el.asJsonObject
            // Messages without a sender curve key or device id are skipped and not acknowledged,
            // so they are delivered again next time.
            val senderCurve = try {
                o.get("sender_curve25519")?.let { if (it.isJsonNull) null else it.asString }
            } catch (_: Exception) { continue } ?: continue
            val senderDev = try { o.get("sender_device_id").asString } catch (_: Exception) { continue }

            // رمزگشایی با نشست موجود، یا ساخت نشست دریافتی از پیام prekey
            var session = try { E2eeManager.loadSession(senderDev) } catch (_: Exception) { continue }
            var plaintext: String? = null
            // A stored session is tried first. If it fails, only a pre-key message (olm_type 0)
            // may create a new inbound session.
            if (session != null) {
                try {
                    plaintext = E2eeManager.decryptOlm(session, o.get("olm_type").asLong, o.get("body").asString)
                } catch (_: Throwable) { session = null }
            }
            if (plaintext == null) {
                try {
                    if (o.get("olm_type").asInt != 0) continue // ساخت نشست فقط از prekey
                    session = E2eeManager.createInboundSession(senderCurve, o.get("body").asString)
                    E2eeManager.saveSession(senderDev, session!!)
                    plaintext = E2eeManager.decryptOlm(session, o.get("olm_type").asLong, o.get("body").asString)
                } catch (_: Exception) { continue }
            }

            // اگر کلید اتاق بود، ذخیره و ذخیرهٔ امانی روی سرور
            try {
                // The session is saved after every successful decrypt to keep its ratchet state.
                E2eeManager.saveSession(senderDev, session!!)
                val keyMsg = JSONObject(plaintext!!)
                // Only room_key messages are acted on: the key is stored for its chat and
                // escrowed. Messages of other kinds are acknowledged without any other effect.
                if (keyMsg.optString("kind") == "room_key") {
                    val chatId = keyMsg.optString("conv"); val sid = keyMsg.optString("sid")
                    val key = keyMsg.optString("key")
                    if (chatId.isNotEmpty() && sid.isNotEmpty() && key.isNotEmpty()) {
                        E2eeManager.storeInboundGroup(chatId.toLong(), sid, key)
                        try { escrowPut(chatId.toLong(), sid, key) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) { continue }

            // A message is acknowledged only after it was handled. An id that is missing or not a
            // number is not acknowledged and is not counted.
            try { ackIds.put(o.get("id").asLong); processed++ } catch (_: Exception) {}
        }
        if (ackIds.length() > 0) {
            // One ack covers the whole batch. A failed ack is ignored, so the same messages can
            // arrive again.
            try { e2eeCall("ack", mapOf("device_id" to E2eeManager.deviceId(), "ids" to gson.fromJson(ackIds.toString(), List::class.java))) } catch (_: Exception) {}
        }
        return processed
    }

    /**
     * Parses and decrypts one `C2:` envelope (olm, megolm or svc) and checks the inner message
     * against the envelope. Content without the `C2:` prefix is returned as a plain text payload.
     */
    suspend fun e2eeDecrypt(gid: Long, content: String, mid: Long = 0): Result<E2eePayload> {
        // Content without the prefix is returned as a text payload without any crypto work or
        // unlock.
        if (!content.startsWith("C2:")) return Result.success(E2eePayload("text", content))
        try {
            requireUnlocked()
            // The chat state is fetched and verified on every decrypt, so unknown senders and
            // devices are caught below.
            val st = e2eeChatState(gid).getOrException()
            val env = JSONObject(content.substring(3))
            // The envelope must name this protocol, version 2 and this chat. The chat comparison
            // is on strings, for example conv "42" for gid 42.
            if (env.optString("proto") != "ixtanex" || env.optInt("v") != 2)
                return Result.failure(Exception("نسخه پیام پشتیبانی نمی‌شود"))
            if (env.optString("conv") != gid.toString())
                return Result.failure(Exception("پیام برای این گفتگو نیست"))
            // Both the sender and the device must be in the verified state. The device's curve key
            // taken from there is what opens Olm sessions below.
            val member = st.members.firstOrNull { it.userId == env.optLong("sender") }
                ?: return Result.failure(Exception("فرستنده پیام شناخته نشده است"))
            val dev = member.devices.firstOrNull { it.deviceId == env.optString("device") }
                ?: return Result.failure(Exception("دستگاه فرستنده شناخته نشده است"))
            val alg = env.optString("alg")
            val inner = when (alg) {
                "megolm" -> {
                    val sid = env.optString("sid")
                    // The key is looked up in three steps: the local store, then the pending
                    // to-device messages, then the server escrow.
                    var grp = E2eeManager.getInboundGroup(gid, sid)
                    if (grp == null) {
                        processE2eePending(); grp = E2eeManager.getInboundGroup(gid, sid)
                        if (grp == null) { fetchEscrow(gid); grp = E2eeManager.getInboundGroup(gid, sid) }
                    }
                    if (grp == null) return Result.failure(Exception("کلید این پیام هنوز دریافت نشده است"))
                    val (sess, meta) = grp
                    val idx = env.optLong("idx")
                    // seen lists indexes already decrypted, either as plain numbers or as {i, m}
                    // pairs holding the message id.
                    val seen = meta.optJSONArray("seen") ?: JSONArray()
                    var replayed = false
                    for (i in 0 until seen.length()) {
                        // entries are either {i, m} objects or plain indexes
                        val n = when (val x = seen.opt(i)) { is JSONObject -> x.optLong("i"); is Number -> x.toLong(); else -> -1L }
                        // Example: seen has {i:7, m:500}. The same index arriving with mid 501 is
                        // a replay. With mid 500, or with mid 0, it decrypts normally.
                        if (n == idx) { val m = (seen.opt(i) as? JSONObject)?.optLong("m") ?: 0L
                            if (mid != 0L && m != 0L && m != mid) replayed = true
                            break }
                    }
                    if (replayed) return Result.failure(Exception("این پیام قبلاً دریافت شده است"))
                    val decrypted = E2eeManager.decryptGroup(sess, env.optString("ct"))
                    // The decrypted index must equal the envelope's idx, so a ciphertext labelled
                    // with another index is refused.
                    if (decrypted.mIndex != idx) return Result.failure(Exception("شماره پیام گروهی مطابقت ندارد"))
                    // Only calls with a real message id record the index. Previews pass 0 and
                    // leave seen unchanged.
                    if (mid > 0) {
                        var dup = false
                        for (i in 0 until seen.length()) {
                            val x = seen.opt(i)
                            if (x is JSONObject && x.optLong("i") == idx && x.optLong("m") == mid) { dup = true; break }
                        }
                        if (!dup) {
                            seen.put(JSONObject().put("i", idx).put("m", mid))
                            // past 200 entries, drop the oldest one
                            if (seen.length() > 200) meta.put("seen", JSONArray().also { a -> for (i in 1 until seen.length()) a.put(seen.get(i)) })
                            // max keeps the highest index decrypted in this session; -1 means none
                            // yet.
                            meta.put("max", maxOf(meta.optLong("max", -1), decrypted.mIndex))
                            // Stored only when a new entry was added, so decrypting the same
                            // message again causes no extra write.
                            E2eeManager.saveInboundGroup(gid, sid, meta)
                        }
                    }
                    decrypted.mDecryptedMessage
                }
                "svc" -> {
                    val myDeviceId = E2eeManager.deviceId()
                    // svc messages carry one entry per recipient device inside ct, keyed by device
                    // id. e, m and c are passed to pkDecrypt with this device's stored private
                    // key.
                    val entry = env.optJSONObject("ct")?.optJSONObject(myDeviceId)
                        ?: return Result.failure(Exception("این پیام برای این دستگاه نیست"))
                    val sk = E2eeManager.loadPkPrivateKey()
                        ?: return Result.failure(Exception("کلید رمزگشایی پیام‌های خدماتی این دستگاه موجود نیست"))
                    E2eeManager.pkDecrypt(sk, entry.optString("e"), entry.optString("m"), entry.optString("c"))
                }
                "olm" -> {
                    val myDeviceId = E2eeManager.deviceId()
                    // olm messages also carry one entry per device. t is the Olm message type and
                    // b the body.
                    val entry = env.optJSONObject("ct")?.optJSONObject(myDeviceId)
                        ?: return Result.failure(Exception("این پیام برای این دستگاه نیست"))
                    val storedSession = E2eeManager.loadSession(dev.deviceId)
                    var sess: OlmSession? = null
                    var plain: String? = null
                    if (storedSession != null) {
                        try {
                            sess = storedSession
                            plain = E2eeManager.decryptOlm(storedSession, entry.optLong("t"), entry.optString("b"))
                        } catch (t: Throwable) { sess = null; plain = null }
                    }
                    if (plain == null) {
                        // Without a working session, only a pre-key message (t 0) can start one,
                        // using the sender's verified curve key.
                        if (entry.optInt("t") != 0) return Result.failure(Exception("نشست رمزنگاری پیدا نشد"))
                        sess = E2eeManager.createInboundSession(dev.curve25519, entry.optString("b"))
                        E2eeManager.saveSession(dev.deviceId, sess!!)
                        plain = E2eeManager.decryptOlm(sess, entry.optLong("t"), entry.optString("b"))
                    }
                    E2eeManager.saveSession(dev.deviceId, sess!!)
                    plain!!
                }
                else -> return Result.failure(Exception("الگوریتم پیام پشتیبانی نمی‌شود"))
            }
            // The decrypted inner JSON must repeat conv, sender, device, cid and type exactly as
            // the envelope has them, which ties the ciphertext to the routing data sent in the
            // clear.
            val j = JSONObject(inner)
            if (j.optString("conv") != gid.toString() || j.optString("sender") != env.optString("sender")
                || j.optString("device") != env.optString("device") || j.optString("cid") != env.optString("cid")
                || j.optString("type") != env.optString("type"))
                return Result.failure(Exception("زمینه پیام مطابقت ندارد"))
            // For edits, the inner mid must equal the envelope's target.
            if (env.has("target") && j.optLong("mid") != env.optLong("target"))
                return Result.failure(Exception("هدف ویرایش مطابقت ندارد"))
            return Result.success(payloadFromInner(j))
        } catch (e: Exception) { return Result.failure(e) }
    }

    private fun payloadFromInner(inner: JSONObject): E2eePayload {
        // Arguments follow E2eePayload's declared order. The last five are replyTo, caption,
        // title, closed and seq.
        val typ = inner.optString("type")
        val body = inner.opt("body")
        val replyTo = inner.optLong("reply_to", 0L)
        val checklistBody = (body as? JSONObject)
        return when {
            // Edits decode as plain text payloads. A body that is not a string gives empty text.
            typ == "text" || typ == "edit" -> E2eePayload(
                "text",
                (body as? String).orEmpty(),
                null, null, null, null, 0, null, null, null, 0, null, null, null, replyTo, "", null, false, 0
            )
            // Checklists need an object body. items, title, closed and seq come from it, with
            // closed false and seq 0 as defaults.
            typ == "checklist" || typ == "checklist_update" -> {
                val o = checklistBody ?: throw Exception("چک\u200cلیست نامعتبر است")
                E2eePayload(
                    "checklist", null, o.optJSONArray("items"), null, null, null, 0, null, null, null, 0, null, null, null, replyTo, "",
                    o.optString("title"),
                    o.optBoolean("closed", false),
                    o.optInt("seq", 0),
                )
            }
            // An album without an items array is rejected.
            typ == "album" -> {
                val o = (body as? JSONObject) ?: throw Exception("آلبوم نامعتبر است")
                val items = o.optJSONArray("items") ?: throw Exception("آلبوم نامعتبر است")
                E2eePayload(
                    "album", null, items, null, null, null, 0, null, null, null, 0, null, null, null, replyTo,
                    o.optString("caption", ""),
                    null, false, 0,
                )
            }
            // lat and lng use optDouble, which gives NaN when a value is missing.
            typ == "location" -> {
                val o = (body as? JSONObject) ?: throw Exception("لوکیشن نامعتبر است")
                E2eePayload(
                    "location", null, null, null, null, null, 0, null, null, null, 0, null,
                    o.optDouble("lat"), o.optDouble("lng"), replyTo, o.optString("caption", ""),
                    null, false, 0,
                )
            }
            else -> {
                // Every other type is read as an attachment, such as photo, video, voice or
                // document, and must contain a file object. Missing file fields become "" or 0.
                val o = checklistBody ?: throw Exception("پیوست نامعتبر است")
                val file = o.optJSONObject("file") ?: throw Exception("پیوست نامعتبر است")
                E2eePayload(typ, null, null, file.optString("id"), file.optString("key"), file.optString("nonce"),
                    file.optInt("size", 0), file.optString("sha256"), file.optString("mime"), file.optString("name"), file.optInt("duration", 0),
                    file.optString("waveform"), null, null, replyTo, o.optString("caption", ""),
                    null, false, 0,
                )
            }
        }
    }

    fun e2eeDeviceId(): String = E2eeManager.deviceId()

    suspend fun e2eeNotificationPreview(gid: Long, fallback: String): String {
        return try {
            // Initialises and unlocks E2eeManager itself. Whenever the keys cannot be opened, the
            // fallback text is returned.
            val uid = prefs.getUserId()
            E2eeManager.initialize(ctx, uid)
            if (!E2eeManager.isUnlocked()) E2eeManager.loadDevice()
            if (!E2eeManager.isUnlocked()) return fallback
            // Asks for one message below Long.MAX_VALUE, which is the newest message of the chat.
            val resp = api.getLastMessages(mapOf("group_id" to gid, "message_id" to Long.MAX_VALUE, "count" to 1L))
            val json = resp.body() ?: return fallback
            val msgs = json.getAsJsonArray("messages") ?: return fallback
            val m = msgs.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return fallback
            val encKind = m.get("enc")?.takeUnless { it.isJsonNull }?.asInt ?: return fallback
            // Only version 2 end-to-end encrypted messages carry a previewable payload
            if (encKind != 2) return fallback
            val content = m.get("content")?.takeUnless { it.isJsonNull }?.asString ?: return fallback
            if (!content.startsWith("C2:")) return fallback
            // No mid is passed, so a preview does not change the replay list.
            val msg = e2eeDecrypt(gid, content).getOrNull() ?: return fallback
            // Photo, video and document put an emoji in front of the caption. Voice and location
            // use fixed labels. Unknown kinds get the fallback.
            when (msg.kind) {
                "text" -> msg.text?.takeIf { it.isNotBlank() } ?: fallback
                "photo" -> msg.caption?.takeIf { it.isNotBlank() }?.let { "📷 $it" } ?: "📷 عکس"
                "video" -> msg.caption?.takeIf { it.isNotBlank() }?.let { "🎬 $it" } ?: "🎬 ویدئو"
                "voice" -> "🎤 پیام صوتی"
                "document" -> msg.caption?.takeIf { it.isNotBlank() }?.let { "📄 $it" } ?: "📄 فایل"
                "checklist" -> "\u2611\uFE0F ${msg.title.orEmpty().ifBlank { "چک\u200cلیست" }}"
                "location" -> "📍 موقعیت مکانی"
                else -> fallback
            }
        } catch (_: Exception) {
            fallback
        }
    }

    suspend fun e2eeListDevices(): Result<JsonObject> {
        return try {
            Result.success(e2eeStatusRaw())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun e2eeRevokeDevice(deviceId: String): Result<Unit> {
        return try {
            e2eeCall("revoke_device", mapOf("device_id" to deviceId))
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ────────── E2EE ──────────

    suspend fun e2eeChangePassword(oldPass: String, newPass: String): Result<String> {
        return try {
            // Without an enrolled identity only the account password is changed
            val statusRaw = e2eeStatusRaw()
            // An account without E2EE changes only the account password, through the plain
            // endpoint.
            val enrolled = statusRaw.get("enrolled")?.asBoolean ?: false
            if (!enrolled) return changePassword(oldPass, newPass)

            // Unwrap the server bundle with the old password when no local identity exists
            var identity = E2eeManager.loadIdentity()
            // With no local identity, the old password must open the server bundle. A wrong
            // password throws from unwrapBundle and ends in the catch.
            if (identity == null) {
                val bundle = statusRaw.get("bundle")?.takeIf { !it.isJsonNull }?.asString
                    ?: return Result.failure(Exception("بسته کلید پیدا نشد"))
                identity = E2eeManager.unwrapBundle(bundle, oldPass, prefs.getUserId())
                E2eeManager.saveIdentity(identity.first, identity.second)
            }
            // Rewrap with the new password and verify the unwrap
            val newBundle = E2eeManager.wrapBundle(identity.first, identity.second, newPass, prefs.getUserId())
            // Before sending, the new bundle is opened again with the new password and its public
            // key compared, so a bad wrap is never uploaded.
            val verified = E2eeManager.unwrapBundle(newBundle, newPass, prefs.getUserId())
            if (verified.second != identity.second)
                return Result.failure(Exception("بازبسته\u200cبندی کلید ناموفق بود"))

            // Send the password change together with the rewrapped bundle
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            // The new bundle is sent in the same request as the password change. The token is
            // fetched once, outside the lambda.
            val jo = withAuthRetry({ api.changePassword(oldPass, newPass, csrf, newBundle) })
            val json = jo?.body() ?: return Result.failure(Exception("خطا در ارتباط با سرور"))
            if (json.get("success")?.asBoolean == true)
                Result.success("رمز عبور و بسته کلید به\u200cروزرسانی شدند")
            else Result.failure(Exception(json.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در تغییر رمز"))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Alias of getOrThrow: a failed Result rethrows its exception inside the caller's try.
     */
    private fun <T> Result<T>.getOrException(): T = getOrThrow()

    suspend fun e2eeRevoke(deviceId: String): Result<Unit> = e2eeRevokeDevice(deviceId)

    // Message sending and scheduling calls, which retry after authentication and queue unsent messages in the outbox.
    // ─── Messaging ────────────────────────────────────────────────────────────

    suspend fun sendMessage(
        gid: Long,
        text: String,
        replyTo: Long = 0L,
        photo: String? = null,
        doc: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        docName: String? = null,
        voiceDuration: Int? = null,
        voiceWaveform: String? = null,
        enc: Int? = null,
        e2ee: String? = null,
        mediaGroupId: String? = null,
        album: String? = null,
        // False when resending from the outbox, where a failed row stays queued as it is.
        queueOffline: Boolean = true,
    ): Result<JsonObject> {
        // has_location is sent as 1 only when both coordinates are present; otherwise it is null.
        val hasLocation = if (lat != null && lng != null) 1 else null
        return try {
            // The token is fetched inside the lambda, so the repeat after a relogin uses the
            // refreshed session's token.
            val response = withAuthRetry {
                // Fall back to the stored token when a fresh one can't be fetched
                val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
                api.sendMessage(
                    gid.toString(), text, csrf, photo, doc, docName, hasLocation, lat, lng,
                    if (replyTo == 0L) null else replyTo,
                    voiceDuration, voiceWaveform, enc, e2ee, mediaGroupId, album
                )
            }
            if (response != null) {
                // Any 2xx with a body is success, whatever the body says. A non-2xx fails with the
                // raw error body as the message.
                if (response.isSuccessful && response.body() != null)
                    Result.success(response.body()!!)
                else
                    Result.failure(Exception(response.errorBody()?.string()))
            } else {
                // A null from withAuthRetry queues plain sends, but only the text, reply and voice
                // fields are kept. Photo, document, location and album fields are not stored in
                // the outbox.
                if (e2ee == null && queueOffline) {
                    // Silently queue plain text; never insert E2EE ciphertext into outbox
                    try {
                        db.outboxDao().insert(
                            OutboxItem(groupId = gid, text = text, replyTo = replyTo, voiceDuration = voiceDuration ?: 0, voiceWaveform = voiceWaveform)
                        )
                    } catch (ignored: Exception) {
                    }
                }
                // QUEUED_OFFLINE is returned even when queueing was skipped or the insert failed.
                Result.failure(Exception(QUEUED_OFFLINE))
            }
        } catch (e: Exception) {
            // This catch sees only exceptions thrown outside the call wrapped by withAuthRetry. On
            // this path the voice fields are not stored either.
            if (e2ee != null || !queueOffline) {
                // Don't queue E2EE messages
                Result.failure(e)
            } else {
                try {
                    db.outboxDao().insert(
                        OutboxItem(groupId = gid, text = text, replyTo = replyTo)
                    )
                } catch (ignored: Exception) {
                }
                Result.failure(e)
            }
        }
    }


    suspend fun scheduleMessage(gid: Long, text: String, sendAt: String): Boolean {
        return try {
            // Success only when status is "success". The token is fetched once, outside the retry
            // lambda.
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            val response = withAuthRetry { api.scheduleMessage(gid, text, sendAt, csrf) }
            response?.body()?.get("status")?.asString == "success"
        } catch (e: Exception) { false }
    }

    // ── Outbox: flush ─────────────────────────────────────────────────────────
    // Resends every pending outbox entry. Sent entries are removed and reported
    // through onSent; entries that fail to send are bumped and kept.

    suspend fun flushOutbox(onSent: (groupId: Long, localId: Long) -> Unit = { _, _ -> }) {
        // A DAO error stops the loop; rows not yet reached stay untouched.
        try {
            val dao = db.outboxDao()
            // Rows are read once at the start. Entries added during the flush wait for the next
            // flush.
            val pending = dao.pending()
            for (row in pending) {
                // queueOffline false stops a failed resend from inserting a second copy of the
                // row.
                val result = sendMessage(
                    gid = row.groupId,
                    text = row.text,
                    replyTo = row.replyTo,
                    voiceDuration = row.voiceDuration.takeIf { it > 0 },
                    voiceWaveform = row.voiceWaveform,
                    queueOffline = false,
                )
                // A row is removed only after its send succeeded.
                if (result.isSuccess) {
                    dao.remove(row.localId)
                    try { onSent(row.groupId, row.localId) } catch (_: Exception) {}
                } else {
                    // bump records another failed attempt; the row stays for the next flush.
                    dao.bump(row.localId)
                }
            }
        } catch (_: Exception) {
            // Any failure ends the flush quietly
        }
    }

    // ── Polling ───────────────────────────────────────────────────────────────

    suspend fun poll(
        gid: Long,
        lastId: Long,
        lastDeleted: Long,
        editedAfter: String,
        reactionAfter: String,
        readMin: Long,
    ): JsonObject? = try {
        // Returns the raw body. null means a network error, a lost session, or a response without
        // a parsed body.
        val resp = withAuthRetry({ api.checkNewMessages(gid, lastId, lastDeleted, editedAfter, reactionAfter, readMin) })
        resp?.body()
    } catch (_: Exception) { null }

    /** The chat's newest page (get_last_messages.php), read for its pinned message; null on any failure. */
    suspend fun getChatDetail(gid: Long): ChatDetailResponse? = try {
        // A body with an error key gives null. Decoding ignores unknown fields and, through the
        // shared json settings, turns nulls into defaults.
        val raw = withAuthRetry({ api.getLastMessages(mapOf("group_id" to gid, "message_id" to Long.MAX_VALUE, "count" to 1L)) })?.body()
        if (raw != null && !raw.has("error")) json.decodeFromString<ChatDetailResponse>(raw.toString()) else null
    } catch (_: Exception) { null }

    // ── Members ───────────────────────────────────────────────────────────────

    suspend fun getMembers(gid: Long): MembersResponse? = try {
        val resp = withAuthRetry({ api.getMembers(gid) })
        val raw = resp?.body()
        // Only objects without an error key are decoded; arrays and error replies give null.
        if (raw != null && raw.isJsonObject && !raw.asJsonObject.has("error")) {
            json.decodeFromString<MembersResponse>(raw.toString())
        } else null
    } catch (_: Exception) { null }

    // ── User Search ────────────────────────────────────────────────────────

    /**
     * Search users by the given query.
     *
     * A leading "@" is stripped and an embedded @handle is extracted from the input.
     * Backend returns:
     *   { "status":"success", "users":[...] }
     * or
     *   { "status":"error", "message" / "error":"..." }
     * Any error yields an empty list.
     */
    suspend fun searchUsers(raw: String): List<User> {
        return try {
            var query = raw.trim()
            if (query.startsWith("@")) {
                query = query.removePrefix("@").trim()
            }
            // An @handle inside longer text replaces the query, for example "hi @ali_1 there"
            // becomes "ali_1". A handle shorter than 3 characters is not extracted.
            if (query.contains("@")) {
                val match = Regex("@([A-Za-z0-9_]{3,32})").find(query)
                if (match != null) {
                    query = match.groupValues[1]
                }
            }

            // Queries shorter than two characters are not sent.
            if (query.length < 2) {
                return emptyList()
            }

            val res = withAuthRetry({
                api.searchUsers(query)
            }) ?: return emptyList()

            val body = res.body() ?: return emptyList()

            // A missing status counts as success. Any other status is logged with the raw input
            // and the normalised query, and gives an empty list.
            if (body.has("status") && body.get("status")?.asString != "success") {
                val err = body.get("message")?.takeIf { !it.isJsonNull }?.asString
                    ?: body.get("error")?.takeIf { !it.isJsonNull }?.asString
                    ?: "unknown"
                Log.w("IxtanexRepo", "searchUsers error: $err raw=$raw normalized=$query code=${res.code()}")
                return emptyList()
            }

            val usersArray = body.getAsJsonArray("users") ?: return emptyList()
            // One element that does not fit User throws and empties the whole result through the
            // catch.
            usersArray.map { el -> gson.fromJson(el, User::class.java) }

        } catch (err: Exception) {
            Log.w("IxtanexRepo", "searchUsers exception raw=$raw", err)
            emptyList()
        }
    }

    /**
     * Runs [searchUsers]; when it finds nothing, the input is checked for a plain handle,
     * but the first result is returned either way.
     */
    suspend fun searchUsersWithFallback(raw: String): List<User> {
        val first = searchUsers(raw)
        if (first.isNotEmpty()) return first

        val normalized = raw.trim().removePrefix("@").trim()
        val looksLikeHandle = normalized.matches(Regex("^[A-Za-z0-9_]{3,32}$"))
        if (!looksLikeHandle) return first

        return first
    }

    /**
     * Starts a private chat with a user.
     * Returns chat_id or null on failure.
     */
    suspend fun startPv(userId: Long): Long? {
        return try {
            // errOf returns "unknown" when the body has no error, so only the literal
            // not_logged_in or invalid_token cause a relogin.
            val res = withAuthRetry(
                { api.apiStartPv(userId) },
                { b -> b.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "unknown" }
            )
            val body = res?.body() ?: return null
            if (body.get("status")?.asString != "success") return null
            // chat_id must be numeric; when it is missing, null is returned.
            body.get("chat_id")?.asLong
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Starts a private chat by @handle (a leading "@" is stripped).
     * Returns chat_id or null on failure.
     */
    suspend fun startPvByUsername(username: String): Long? {
        return try {
            // The input is trimmed, then only one leading "@" is removed.
            val clean = username.trim().removePrefix("@")
            val res = withAuthRetry(
                {
                    api.apiStartPv(
                        username = clean
                    )
                },
                { b -> b.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "unknown" }
            )
            val body = res?.body() ?: return null
            if (body.get("status")?.asString != "success") return null
            body.get("chat_id")?.asLong
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Resolve @username to its object type, or null.
     */
    suspend fun resolveMention(username: String): String? {
        return try {
            val clean = username.trim().removePrefix("@")
            // An empty handle is not sent.
            if (clean.isEmpty()) return null
            val res = withAuthRetry(
                { api.apiResolve(clean) },
                { b -> b.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "unknown" }
            )
            val body = res?.body() ?: return null
            if (body.get("status")?.asString != "success") return null
            // Returns the server's type string as it is, or null when it is missing or JSON null.
            body.get("type")?.takeIf { !it.isJsonNull }?.asString
        } catch (e: Exception) {
            null
        }
    }

    // ── Group join ───────────────────────────────────────────────────────────

    /**
     * پیش‌نمایش یک گروه (بدون عضویت) با username یا group_id.
     * شیء "group" پاسخ به GroupPreviewInfo تبدیل می‌شود؛ در صورت هر خطا null برمی‌گردد.
     */
    suspend fun getGroupPreview(username: String?, groupId: Long?): GroupPreviewInfo? {
        val u = username?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
        // 0 counts as no group id. With neither a handle nor an id, nothing is requested.
        val gid = groupId?.takeIf { it != 0L }
        if (u == null && gid == null) return null
        return try {
            // errOf reads message. A relogin follows only when that message is literally
            // not_logged_in or invalid_token.
            val response = withAuthRetry(
                { api.getGroupPreview(username = u, groupId = gid) },
                { obj: JsonObject -> obj["message"]?.takeIf { !it.isJsonNull }?.asString ?: "" }
            )
            val obj = response?.body() ?: return null
            val status = obj.get("status")?.asString
            if (status != "success") return null
            val groupObj = obj.getAsJsonObject("group") ?: return null
            // Only the nested group object is decoded into GroupPreviewInfo.
            json.decodeFromString<GroupPreviewInfo>(groupObj.toString())
        } catch (e: Exception) {
            null
        }
    }

    /** عضویت در گروه عمومی با username یا group_id. */
    suspend fun joinGroup(username: String? = null, groupId: Long? = null): Result<Long> {
        val u = username?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
        val gid = groupId?.takeIf { it != 0L }
        return try {
            if (u == null && gid == null) {
                return Result.failure(Exception("گفتگو یافت نشد"))
            }
            // Only the identifiers given are sent, and both may be sent together.
            val bodyMap = mutableMapOf<String, Any>().apply {
                u?.let { put("username", it) }
                gid?.let { put("group_id", it) }
            }
            val response = withAuthRetry({
                val csrf = fetchCsrf()
                api.joinGroup(csrf = csrf, body = bodyMap)
            })
            val obj = response?.body() ?: return Result.failure(Exception("خطا در ارتباط با سرور"))
            val status = obj["status"]?.asString
            if (status == "success") {
                // The server's group id is preferred, then the requested id. A result of 0 is a
                // failure, as when joining by handle and the server returns no group_id.
                val resultGid = obj["group_id"]?.takeIf { !it.isJsonNull }?.asLong ?: gid ?: 0L
                if (resultGid != 0L) Result.success(resultGid) else Result.failure(Exception("خطا در عضویت"))
            } else {
                val message = obj["message"]?.takeIf { !it.isJsonNull }?.asString ?: "خطا در عضویت"
                Result.failure(Exception(message))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** ارسال درخواست عضویت به گروه خصوصی. */
    suspend fun requestJoinGroup(groupId: Long): Result<String> {
        return try {
            val response = withAuthRetry({
                val csrf = fetchCsrf()
                api.requestJoin(groupId, csrf = csrf)
            })
            if (response == null) return Result.failure(Exception("خطا در ارتباط با سرور"))
            val body = try { response.body()?.string().orEmpty() } catch (ignored: Exception) { "" }
            // Any 2xx ends in the same success message. The marker check only decides whether it
            // returns early.
            if (response.isSuccessful && (body.contains("در حال بررسی") || body.contains("موفقیت"))) {
                return Result.success("درخواست عضویت ارسال شد")
            }
            if (!response.isSuccessful) return Result.failure(Exception("خطا در ارسال درخواست"))
            Result.success("درخواست عضویت ارسال شد")
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateGroupName(groupId: Long, name: String): Result<String> = try {
        val resp = withAuthRetry({
            val csrf = fetchCsrf()
            api.updateGroupName(csrf, mapOf("group_id" to groupId, "name" to name.trim()))
        })
        val body = resp?.body()
        if (body == null) {
            Result.failure(Exception("خطا در ارتباط با سرور"))
        } else if (body.get("status")?.asString == "success") {
            // The name from the server is returned when present; otherwise the trimmed input is.
            Result.success(body.get("name")?.takeIf { !it.isJsonNull }?.asString ?: name.trim())
        } else {
            Result.failure(Exception(body.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در تغییر نام"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Extracts a PollPayload from an API response that embeds a `poll` object.
     */
    private fun pollFromResponse(obj: JsonObject?): PollPayload? = try {
        // A missing or undecodable poll object gives null, which votePoll and closePoll treat as a
        // failure.
        val pollObj = obj?.getAsJsonObject("poll") ?: return null
        json.decodeFromString<PollPayload>(pollObj.toString())
    } catch (e: Exception) {
        null
    }

    suspend fun sendPoll(
        gid: Long, question: String, options: List<String>,
        anonymous: Boolean, quiz: Boolean, correct: Int, explanation: String,
    ): Result<JsonObject> = try {
        val body = mutableMapOf<String, Any>(
            "group_id" to gid,
            "question" to question,
            "options" to options,
            "anonymous" to anonymous,
            "quiz" to quiz,
            "correct" to correct,
            "explanation" to explanation,
        )
        val resp = withAuthRetry({
            val csrf = fetchCsrf()
            api.sendPoll(csrf, body)
        })
        val obj = resp?.body()
        // Needs a response, a 2xx status, a body and success true. Otherwise the error field, or a
        // Persian default, becomes the message.
        if (resp != null && resp.isSuccessful && obj != null && obj.get("success")?.takeIf { !it.isJsonNull }?.asBoolean == true) Result.success(obj)
        else Result.failure(Exception(obj?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در ارسال نظرسنجی"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Cast a vote on a poll. */
    suspend fun votePoll(pollId: Long, option: Int): Result<PollPayload> = try {
        val resp = withAuthRetry({
            val csrf = fetchCsrf()
            api.votePoll(csrf, mapOf("poll_id" to pollId, "option" to option))
        })
        val body = resp?.body()
        val poll = pollFromResponse(body)
        val status = body?.get("status")?.takeIf { !it.isJsonNull }?.asString
        // Success needs status "success" and a poll that decodes. This call reads status, while
        // sendPoll reads success.
        if (status == "success" && poll != null) Result.success(poll)
        else Result.failure(Exception(body?.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در ثبت رأی"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Poll API ───────────────────────────────────────────────

    suspend fun closePoll(pollId: Long): Result<PollPayload> = try {
        // fetchCsrf is evaluated inside the lambda's argument list, so a repeat fetches a new
        // token.
        val resp = withAuthRetry({ api.closePoll(fetchCsrf(), mapOf("poll_id" to pollId)) })
        val root = resp?.body()
        val poll = pollFromResponse(root)
        if (root?.get("status")?.takeIf { !it.isJsonNull }?.asString == "success" && poll != null) Result.success(poll)
        else Result.failure(Exception(root?.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Checklist helpers ──────────────────────────────────────

    private fun checklistFromResponse(root: JsonObject?): ChecklistPayload? = try {
        val obj = root?.getAsJsonObject("checklist") ?: return null
        json.decodeFromString(ChecklistPayload.serializer(), obj.toString())
    } catch (e: Exception) {
        null
    }

    /** Send checklist: over E2EE when ready, else as multipart form. */
    suspend fun sendChecklist(
        gid: Long,
        title: String,
        items: List<String>,
        replyTo: Long = 0L,
    ): Result<JsonObject> {
        // A failed state fetch counts as not ready and sends the plain form. A ready chat always
        // goes encrypted and does not fall back to the plain form.
        val st = e2eeChatState(gid).getOrNull()
        if (st?.ready == true) return try {
            // The encrypted checklist starts with every item not done, closed false and seq 1.
            val plain = JSONObject()
                .put("title", title)
                .put(
                    "items",
                    JSONArray(items.map { JSONObject().put("text", it).put("done", false) }),
                )
                .put("closed", false)
                .put("seq", 1)
            val payload = e2eeEncryptPayload(gid, "checklist", plain, replyTo).getOrThrow()
            sendMessage(gid, "", replyTo, enc = 2, e2ee = payload)
        } catch (e: Exception) {
            Result.failure(e)
        }
        return try {
        // Plain path: the token is fetched once and built into the multipart body, so a repeat
        // after relogin posts the same token.
        val csrf = fetchCsrf()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("group_id", gid.toString())
            .addFormDataPart("title", title)
            .addFormDataPart("items", Gson().toJson(items))
            .addFormDataPart("reply_to", replyTo.toString())
            .addFormDataPart("csrf_token", csrf)
            .build()
        val resp = withAuthRetry({ api.sendChecklist(body) })
        val root = resp?.body()
        if (resp == null || !resp.isSuccessful || root == null ||
            root.get("success")?.takeIf { !it.isJsonNull }?.asBoolean != true)
            Result.failure(Exception(root?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در ارسال چک\u200cلیست"))
        else Result.success(root)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Apply a checklist update by sending a new E2EE message of type
     * `checklist_update` targeting [messageId] with [state].
     */
    suspend fun e2eeChecklistUpdate(
        gid: Long,
        messageId: Long,
        state: JSONObject,
    ): Result<JsonObject> = try {
        // state becomes the body of a checklist_update message that targets messageId.
        val payload = e2eeEncryptPayload(gid, "checklist_update", state, 0L, messageId)
            .getOrThrow()
        sendMessage(gid, "", 0L, enc = 2, e2ee = payload)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ===== Checklists =====

    suspend fun toggleChecklistItem(itemId: Long): Result<ChecklistPayload> {
        return try {
            val response = withAuthRetry {
                val csrf = fetchCsrf()
                api.toggleChecklistItem(csrf, mapOf("item_id" to itemId))
            }

            val body = response?.body()
            val checklist = checklistFromResponse(body)

            // Needs success true and a checklist that decodes.
            if (body?.get("success")?.takeIf { !it.isJsonNull }?.asBoolean == true && checklist != null) {
                Result.success(checklist)
            } else {
                val msg = body?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun addChecklistItem(checklistId: Long, text: String): Result<ChecklistPayload> {
        return try {
            val response = withAuthRetry {
                val csrf = fetchCsrf()
                api.addChecklistItem(csrf, mapOf("checklist_id" to checklistId, "text" to text))
            }

            val body = response?.body()
            val checklist = checklistFromResponse(body)
            // The "success" field is accepted either as the string "success" or as a boolean
            val successFlag = body?.get("success")?.takeIf { !it.isJsonNull }?.asString

            // A success value of "success" is enough on its own, but a missing checklist then
            // throws and the catch returns a failure. With a boolean true, the checklist is
            // required before this branch is taken.
            if (successFlag == "success" || (body?.get("success")?.takeIf { !it.isJsonNull }?.asBoolean == true && checklist != null)) {
                checklist?.let { Result.success(it) } ?: throw Exception("خطا")
            } else {
                val msg = body?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===== Forwarding =====

    /**
     * فقط payload {message_id, to_group_ids} ارسال می‌شود.
     */
    suspend fun forwardMessage(
        messageId: Long,
        toGroupIds: List<Long>
    ): Result<Unit> {
        return try {
            val response = withAuthRetry {
                val csrf = fetchCsrf()
                // One request carries all target ids, so the result is a single success or failure
                // for all of them.
                api.forwardMessage(csrf, mapOf(
                    "message_id" to messageId,
                    "to_group_ids" to toGroupIds
                ))
            }

            val body = response?.body()
            if (body != null) {
                if (body.get("status")?.asString == "success") {
                    Result.success(Unit)
                } else {
                    val msg = body.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در فوروارد"
                    Result.failure(Exception(msg))
                }
            } else {
                Result.failure(Exception("خطا در ارتباط با سرور"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Forwarding one message to a list of chats:
    // encrypted payloads are decrypted and re-sent per chat, and chats that cannot take the e2ee path fall back to a plain forward.
    /**
     * Forwards [msg] to every chat in [ids].
     *  - chats with end-to-end encryption ready or enabled get the message re-sent through the e2ee path
     *    (attachments are downloaded and sent again, legacy messages are re-sent from their fields)
     *  - other chats are forwarded by the server in one call
     *
     * Returns an error text per chat that failed; chats missing from the map were sent.
     */
    suspend fun forwardSmart(
        sourceGid: Long,
        msg: Message,
        ids: List<Long>,
    ): Map<Long, String> {
        val results = mutableMapOf<Long, String>()
        // An empty target list sends nothing.
        if (ids.isEmpty()) return results
        // Is the source itself E2EE? Decrypt the payload once: the plaintext, the end-to-end kind
        // and the original attachment metadata (file_id/key/nonce...) for re-sending.
        val payload = if (msg.content.startsWith("C2:")) {
            val decrypted = try {
                e2eeDecrypt(sourceGid, msg.content).getOrNull()
            } catch (e: Exception) {
                null
            }
            // When the encrypted source cannot be decrypted, every target gets the same error and
            // nothing is sent anywhere.
            if (decrypted == null) {
                ids.forEach { results[it] = "محتوای پیام رمزگشایی نشد" }
                return results
            }
            decrypted
        } else null

        // ── route per target chat ───────────────────────────────────────────────────────────
        val serverIds = mutableListOf<Long>()
        for (tid in ids) {
            try {
                val state = try {
                    e2eeChatState(tid).getOrNull()
                } catch (e: Exception) {
                    null
                }
                // A target takes the encrypted path when its state is ready or just enabled and
                // the message has a real id. A failed state fetch means a plain server forward.
                val viaE2ee = (state?.ready == true || state?.enabled == true) && msg.id > 0
                when {
                    !viaE2ee -> serverIds += tid   // not E2EE -> plain server forward
                    // Channels and chats with a bot member are rejected even when E2EE applies, and
                    // are not sent to the server either.
                    state?.isChannel == true || state?.reason == "bot_member" ->
                        results[tid] = "مقصد رمزنگاری سرتاسری ندارد"
                    // Encrypted sources are sent again by kind: text, location, or a downloaded
                    // attachment. The forward carries no reply, and a location carries no caption.
                    payload != null && payload.kind == "text" -> e2eeSendText(tid, payload.text ?: "").getOrThrow()
                    payload != null && payload.kind == "location" && payload.lat != null && payload.lng != null ->
                        e2eeSendLocation(tid, payload.lat, payload.lng, "", 0L).getOrThrow()
                    payload != null && payload.kind in listOf("photo", "video", "voice", "document") -> {
                        // Download the attachment and send a named copy through this chat's e2ee path.
                        val meta = JSONObject()
                            .put("id", payload.fileId).put("key", payload.fileKey)
                            .put("nonce", payload.fileNonce).put("size", payload.fileSize)
                            .put("sha256", payload.fileSha)
                        // The attachment is decrypted to the cache and copied under its original
                        // base name plus a timestamp, so any path part is dropped; for example
                        // "../a.pdf" becomes "a.pdf-" followed by the milliseconds.
                        val downloaded = e2eeDownloadFile(meta).getOrThrow()
                        val name = payload.name?.let { File(it).name }?.takeIf { it.isNotBlank() } ?: "forward"
                        val namedCopy = File(downloaded.parentFile, "$name-${System.currentTimeMillis()}")
                        downloaded.copyTo(namedCopy, overwrite = true)
                        // Both temporary files are deleted whether the send succeeds or fails. The
                        // error is rethrown to the per-target catch.
                        try {
                            e2eeSendMedia(tid, namedCopy, payload.kind, caption = payload.caption ?: "").getOrThrow()
                            try { namedCopy.delete() } catch (ignored: Exception) {}
                            try { downloaded.delete() } catch (ignored: Exception) {}
                        } catch (t: Throwable) {
                            try { namedCopy.delete() } catch (ignored: Exception) {}
                            try { downloaded.delete() } catch (ignored: Exception) {}
                            throw t
                        }
                    }
                    // Plain source messages are sent again from their fields: location, then
                    // photo, then document, else text. "0" counts as no attachment.
                    payload == null && msg.isLocation == 1 && msg.lat != null && msg.lng != null ->
                        e2eeSendLocation(tid, msg.lat, msg.lng, msg.content ?: "", 0L).getOrThrow()
                    payload == null && !msg.photo.isNullOrBlank() && msg.photo != "0" ->
                        forwardLegacyMedia(tid, msg.photo!!, msg.content ?: "", "photo").getOrThrow()
                    payload == null && !msg.document.isNullOrBlank() && msg.document != "0" ->
                        forwardLegacyMedia(tid, msg.document!!, msg.content ?: "", "document", msg.documentName)
                            .getOrThrow()
                    // Any other plain message goes as its text content.
                    payload == null -> e2eeSendText(tid, msg.content ?: "").getOrThrow()
                    else -> { results[tid] = "این نوع پیام قابل فوروارد نیست" }
                }
            } catch (e: Exception) {
                // One target's failure is recorded, and the loop goes on with the next target.
                results[tid] = e.message ?: "خطا در فوروارد"
            }
        }

        // ── server passthrough for the non-E2EE chats ──────
        if (serverIds.isNotEmpty()) {
            // Plain targets are forwarded in one call. If it fails, the error is recorded for each
            // of them.
            forwardMessage(msg.id, serverIds).onFailure { e ->
                serverIds.forEach { results[it] = e.message ?: "خطا" }
            }
        }
        return results
    }

    /**
     * دانلود فایل قدیمی، آپلود رمزشده و فوروارد آن به گروه مقصد با E2EE
     * دستگاه گیرنده باید آن را رمزگشایی کند.
     */
    private suspend fun forwardLegacyMedia(gid: Long, path: String, caption: String,
        kind: String, docName: String? = null): Result<JsonObject> {
        var tmp: File? = null
        return try {
            // A relative path is joined to the saved base URL with exactly one slash between them.
            // A path that starts with http is used as it is.
            val url = if (path.startsWith("http")) path else (ApiClient.savedBaseUrl ?: "https://web.messenger.example/").trimEnd('/') + "/" + path.trimStart('/')
            // The download runs on the IO dispatcher with the shared HTTP client. A non-2xx status
            // throws.
            val bytes = withContext(Dispatchers.IO) {
                ApiClient.httpClient().newCall(Request.Builder().url(url).build()).execute().use {
                    if (!it.isSuccessful) throw java.io.IOException("HTTP ${it.code}"); it.body!!.bytes() } }
            val dir = File(ctx.cacheDir, "e2ee_plain").apply { mkdirs() }
            tmp = File(dir, kind + "-" + System.currentTimeMillis())
            tmp.writeBytes(bytes)
            val body = e2eeUploadFile(gid, tmp, kind).getOrThrow()
            val fileMeta = JSONObject().apply { put("", body.getString("")); put("key", body.getString("key")); put("nonce", body.getString("nonce"))
                put("size", body.getInt("size")); put("sha256", body.getString("sha256")); put("name", docName ?: "$kind-${System.currentTimeMillis()}"); put("mime", "application/octet-stream") }
            val map = mapOf("file" to gson.fromJson(fileMeta.toString(), Map::class.java), "caption" to caption)
            // When encryption fails, the temp file is deleted before returning. The catch also
            // deletes it on any throw.
            val enc = e2eeEncryptPayload(gid, kind, map, 0L).getOrElse { tmp.delete(); return Result.failure(it) }
            val r = sendMessage(gid, "", 0L, enc = 2, e2ee = enc); tmp?.delete(); r
        } catch (e: Exception) { try { tmp?.delete() } catch (_: Exception) {}
            Result.failure(e) }
    }


    suspend fun setGroupUsername(groupId: Long, username: String): Result<String?> {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                api.setGroupUsername(csrf, mapOf("group_id" to groupId, "username" to username.trim()))
            })
            res?.body()?.let { json ->
                // JsonNull.asString کرش می‌کند → isJsonNull را چک کن
                fun s(k: String) = json.get(k)
                    ?.takeIf { !it.isJsonNull }?.asString
                // The success value is the username the server stores, or null when it is absent.
                if (json.get("status")?.asString == "success") Result.success(s("username"))
                else Result.failure(Exception(s("message") ?: "خطا در ثبت نام کاربری"))
            } ?: Result.failure(Exception("خطا در ارتباط با سرور"))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun joinByToken(token: String, retry: Boolean = true): Long? {
        return try {
            // The non-redirecting client lets the Location header show where the invite leads.
            val response = apiNoRedirect.joinByToken(token)
            val location = response.headers()["Location"] ?: response.headers()["location"] ?: ""

            // A redirect to the login page means the session has expired
            if (location.contains("login")) {
                // A second redirect to login after one relogin returns null; retry false stops the
                // recursion.
                if (retry && handleAuthFailure()) return joinByToken(token, retry = false)
                return null
            }

            // The group id is first read from the redirect target, for example Location
            // "chat?group_id=77" gives 77.
            val groupId = Regex("""group_id=(\d+)""").find(location)?.groupValues?.getOrNull(1)?.toLongOrNull()
            if (groupId != null) return groupId

            val bodyText = try { response.body()?.string() ?: response.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
            if (bodyText.isNotBlank()) {
                val trimmed = bodyText.trimStart()
                // A JSON body is used next. A success with a non-zero group_id returns it. Any
                // other status is logged and ends the lookup with null.
                if (trimmed.startsWith("{")) {
                    try {
                        val obj = gson.fromJson(trimmed, JsonObject::class.java)
                        if (obj.get("status")?.asString == "success") {
                            val gidFromJson = obj.get("group_id")?.takeIf { !it.isJsonNull }?.asLong ?: obj.get("group_id")?.asString?.toLongOrNull()
                            if (gidFromJson != null && gidFromJson != 0L) return gidFromJson
                        } else {
                            val errMsg = obj.get("error")?.takeUnless { it.isJsonNull }?.asString ?: ""
                            Log.w("IxtanexRepo", "joinByToken server error: $errMsg")
                            return null
                        }
                    } catch (_: Exception) {}
                }
                // Text or HTML bodies are searched for group_id=N.
                val gidFromBody = Regex("""group_id=(\d+)""").find(bodyText)?.groupValues?.getOrNull(1)?.toLongOrNull()
                if (gidFromBody != null) return gidFromBody
                if (bodyText.contains("chat?group_id=")) {
                    val gidFromChat = Regex("""chat\?group_id=(\d+)""").find(bodyText)?.groupValues?.getOrNull(1)?.toLongOrNull()
                    if (gidFromChat != null) return gidFromChat
                }
            }

            // Redirect without a usable target: repeat through the client that follows redirects
            val code = response.code()
            // A redirect whose target and body held no id is sent again with the following client,
            // so the join request goes out twice. The final page is searched the same way.
            if (code in 301..308) {
                val followedResp = api.joinByToken(token)
                val followedText = try { followedResp.body()?.string() ?: "" } catch (_: Exception) { "" }
                val followedTrimmed = followedText.trimStart()
                if (followedTrimmed.startsWith("{")) {
                    try {
                        val followedObj = gson.fromJson(followedTrimmed, JsonObject::class.java)
                        if (followedObj.get("status")?.asString == "success") {
                            val followedGid = followedObj.get("group_id")?.takeIf { !it.isJsonNull }?.asLong
                            if (followedGid != null) return followedGid
                        }
                    } catch (_: Exception) {}
                }
                return Regex("""group_id=(\d+)""").find(followedText)?.groupValues?.getOrNull(1)?.toLongOrNull()
                    ?: Regex("""chat\?group_id=(\d+)""").find(followedText)?.groupValues?.getOrNull(1)?.toLongOrNull()
            }
            null
        } catch (e: Exception) {
            Log.w("IxtanexRepo", "joinByToken failed", e)
            null
        }
    }

    suspend fun uploadGroupPhoto(gid: Long, file: File): String? = try {
        val response = withAuthRetry({
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            val reqFile = file.asRequestBody("image/*".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("photo", file.name, reqFile)
            val gidPart = gid.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val csrfPart = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
            api.uploadGroupPhoto(gidPart, part, csrfPart)
        }) ?: return null
        val body = response.body()
        // Both success true and a non-null path are needed.
        if (body?.get("success")?.asBoolean == true)
            body?.get("path")?.takeIf { !it.isJsonNull }?.asString
        else null
    } catch (_: Exception) { null }

    suspend fun getInviteLink(gid: Long, action: String): Pair<String?, String?>? = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            // The token is passed both as the parameter and inside the body map.
            api.inviteLinkPost(c, mapOf("group_id" to gid, "action" to action, "csrf_token" to c))
        }
        val b = r?.body()
        if (b != null && b["status"]?.asString == "success") {
            Pair(
                b["token"]?.let { if (it.isJsonNull) null else it.asString },
                b["link"]?.let { if (it.isJsonNull) null else it.asString }
            )
        } else null
    } catch (e: Exception) { null }

    /**
     * Same request as getInviteLink, with the action fixed to create.
     */
    suspend fun createInviteLink(gid: Long): Pair<String?, String?>? = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            api.inviteLinkPost(c, mapOf("group_id" to gid, "action" to "create", "csrf_token" to c))
        }
        val b = r?.body()
        if (b != null && b["status"]?.asString == "success") {
            Pair(
                b["token"]?.let { if (it.isJsonNull) null else it.asString },
                b["link"]?.let { if (it.isJsonNull) null else it.asString }
            )
        } else null
    } catch (e: Exception) { null }

    suspend fun revokeInviteLink(gid: Long): Boolean = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            api.inviteLinkPost(c, mapOf("group_id" to gid, "action" to "revoke", "csrf_token" to c))
        }
        r?.body()?.get("status")?.asString == "success"
    } catch (e: Exception) { false }

    suspend fun leaveGroup(gid: Long): Boolean = try {
        val r = withAuthRetry {
            val c = fetchCsrf()
            api.leaveGroup(gid, c)
        }
        // Any 2xx counts as left; the body is not read.
        r?.isSuccessful == true
    } catch (e: Exception) { false }

    // The group, chat and member calls that go through the API with a CSRF token and auth retry,
    // plus the helpers that read status and build multipart request parts.

    // ========== GROUP SETTINGS ==========

    suspend fun deleteGroup(gid: Long): Boolean {
        return try {
            // The response is typed as ResponseBody, so success is judged by the status code
            // alone.
            withAuthRetry<ResponseBody> { api.deleteGroup(gid, fetchCsrf()) }?.isSuccessful == true
        } catch (e: Exception) { false }
    }

    suspend fun deleteChat(gid: Long, kind: String = "pv"): Boolean {
        return try {
            withAuthRetry {
                val payload = mapOf("chat_id" to gid, "kind" to kind)
                api.deleteChat(fetchCsrf(), payload)
            }?.body()?.get("status")?.asString == "success"
        } catch (e: Exception) { false }
    }

    suspend fun kickMember(gid: Long, uid: Long): Boolean {
        return try {
            withAuthRetry {
                val payload = mapOf("group_id" to gid, "user_id" to uid)
                api.kickMember(fetchCsrf(), payload)
            }?.body()?.get("status")?.asString == "success"
        } catch (e: Exception) { false }
    }

    // ========== TAGS ==========
    // Plain-text form field for the multipart tag request.
    private fun textPart(s: String) = s.toRequestBody("text/plain".toMediaTypeOrNull())

    private fun tagSetParts(
        gid: Long, uid: Long, csrf: String,
        name: String, color: String, removePhoto: Boolean
    ): Map<String, RequestBody> {
        // The same fields as the JSON form in tagSet, plus remove_photo when set; the action is
        // always "set".
        val parts = mutableMapOf<String, RequestBody>()
        parts["csrf_token"] = textPart(csrf)
        parts["action"] = textPart("set")
        parts["group_id"] = textPart(gid.toString())
        parts["user_id"] = textPart(uid.toString())
        parts["name"] = textPart(name)
        parts["color"] = textPart(color)
        if (removePhoto) parts["remove_photo"] = textPart("1")
        return parts
    }

    /**
     * A JSON null or a missing status is not success.
     */
    private fun tagSuccess(json: JsonObject?): Boolean =
        json?.get("status")?.let { if (it.isJsonNull) null else it.asString } == "success"

    private fun tagError(json: JsonObject?, fallback: String): String =
        json?.get("message")?.let { if (it.isJsonNull) null else it.asString } ?: fallback

    private fun photoPart(file: File?): MultipartBody.Part? {
        // A null or nonexistent file gives no photo part, so a removal-only request still goes
        // through the multipart endpoint.
        if (file == null || !file.exists()) return null
        val mt = "image/*".toMediaTypeOrNull()
        return MultipartBody.Part.createFormData("photo", file.name,
            file.asRequestBody(mt))
    }

    suspend fun tagSet(gid: Long, uid: Long, name: String, color: String, photoFile: File?, removePhoto: Boolean): Result<Unit> {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                // A photo change (new file or removal) needs the multipart endpoint
                if (photoFile != null || removePhoto) {
                    api.manageMemberTagsWithPhoto(
                        tagSetParts(gid, uid, csrf, name, color, removePhoto),
                        photoPart(photoFile)
                    )
                } else {
                    val body = mapOf("action" to "set", "group_id" to gid, "user_id" to uid, "name" to name, "color" to color)
                    api.manageMemberTags(csrf, body)
                }
            })
            val j = res?.body()
            if (tagSuccess(j)) Result.success(Unit) else Result.failure(Exception(tagError(j, "خطا در ثبت تگ")))
        } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun tagRemove(gid: Long, uid: Long): Boolean {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                api.manageMemberTags(csrf, mapOf("action" to "remove", "group_id" to gid, "user_id" to uid))
            })
            tagSuccess(res?.body())
        } catch (_: Exception) { false }
    }

    suspend fun setModerator(gid: Long, uid: Long, isMod: Boolean): Boolean {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                api.setModerator(csrf, mapOf("group_id" to gid, "user_id" to uid, "moderator" to isMod))
            })
            res?.body()?.get("status")?.asString == "success"
        } catch (_: Exception) { false }
    }

    suspend fun muteMember(gid: Long, uid: Long, minutes: Int = 0): Boolean {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                val body = mutableMapOf<String, Any>("action" to "mute", "group_id" to gid, "user_id" to uid)
                // minutes is sent only when positive; 0 sends no minutes field.
                if (minutes > 0) body["minutes"] = minutes
                api.moderateMember(csrf, body)
            })
            res?.body()?.get("status")?.asString == "success"
        } catch (_: Exception) { false }
    }

    /**
     * unmute, ban and unban below differ only in their action string. Each needs status "success".
     */
    suspend fun unmuteMember(gid: Long, uid: Long): Boolean =
        try { val r = withAuthRetry { val c = fetchCsrf(); api.moderateMember(c, mapOf("action" to "unmute", "group_id" to gid, "user_id" to uid)) }; (r?.body()?.get("status")?.asString == "success") } catch (e: Exception) { false }

    suspend fun banMember(gid: Long, uid: Long): Boolean =
        try { val r = withAuthRetry { val c = fetchCsrf(); api.moderateMember(c, mapOf("action" to "ban", "group_id" to gid, "user_id" to uid)) }; (r?.body()?.get("status")?.asString == "success") } catch (e: Exception) { false }

    suspend fun unbanMember(gid: Long, uid: Long): Boolean =
        try { val r = withAuthRetry { val c = fetchCsrf(); api.moderateMember(c, mapOf("action" to "unban", "group_id" to gid, "user_id" to uid)) }; (r?.body()?.get("status")?.asString == "success") } catch (e: Exception) { false }

    // Group visibility (public/private). Read the chat page's settings button, which carries
    // data-public: "1" = public, "0" = private. togglePublic flips it.
    suspend fun getGroupIsPublic(gid: Long): Boolean? = try {
        // Scraped from HTML without withAuthRetry. No match or no body gives null.
        val html = api.getChatPage(gid).body()?.string()
        if (html == null) null
        else Regex("""settingsPublicBtn[^>]*data-public="([01])"""").find(html)?.groupValues?.getOrNull(1)?.let { it == "1" }
    } catch (e: Exception) { null }

    // Flips public↔private; returns the new value (true = now public), or null on failure.
    suspend fun togglePublic(gid: Long): Boolean? = try {
        val r = withAuthRetry { val c = fetchCsrf(); api.togglePublic(c, mapOf("group_id" to gid, "csrf_token" to c)) }
        val body = r?.body()
        // public must be present and not null. 1 means public, any other number private.
        if (body != null && body.get("status")?.asString == "success") body.get("public")?.takeIf { !it.isJsonNull }?.let { it.asInt == 1 } else null
    } catch (e: Exception) { null }

    suspend fun getJoinRequests(gid: Long): List<JoinRequest> {
        return try {
            val response = withAuthRetry { api.getManageRequestsPage(gid) }
            val html = response?.body()?.string() ?: return emptyList()
            // The Persian empty-state text returns an empty list right away.
            if (html.contains("درخواست عضویت جدیدی وجود ندارد")) return emptyList()
            // Groups: request id, user name, request time
            val regex = Regex(
                "name=\"request_id\"\\s+value=\"(\\d+)\".*?request-user\">([^<]*)</div>.*?request-time\">([^<]*)</div>",
                RegexOption.DOT_MATCHES_ALL
            )
            // Each request needs the id, user and time blocks in that order. Entries with id 0 or
            // a blank user are dropped.
            regex.findAll(html)
                .map { match ->
                    JoinRequest(
                        id = match.groupValues[1].toLongOrNull() ?: 0L,
                        username = match.groupValues[2].trim(),
                        createdAt = match.groupValues[3].trim()
                    )
                }
                .filter { it.id != 0L && it.username.isNotBlank() }
                .toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun decideJoinRequest(gid: Long, requestId: Long, approve: Boolean): Boolean {
        return try {
            val response = withAuthRetry {
                val csrf = fetchCsrf()
                api.manageRequest(gid, requestId, if (approve) "approved" else "rejected", csrf)
            }
            val html = response?.body()?.string().orEmpty()
            // Success is a 2xx page without an alert-danger block.
            response?.isSuccessful == true && !html.contains("alert-danger")
        } catch (e: Exception) {
            false
        }
    }

    suspend fun isChatPublic(gid: Long): Boolean? {
        return try {
            val response = withAuthRetry { api.getChatInfo(gid) }
            // An absent field gives null; a JSON null or any failure ends in the catch and also
            // gives null.
            response?.body()?.get("is_public")?.asBoolean
        } catch (e: Exception) {
            null
        }
    }


    suspend fun createGroup(name: String, isChannel: Boolean, retry: Boolean = true): Result<Unit> {
        return try {
            var token = fetchCsrf()
            if (token.isEmpty()) token = prefs.getCsrf() ?: ""
            if (token.isEmpty()) return Result.failure(Exception("توکن نامعتبر"))

            val type = if (isChannel) "channel" else "group"
            // The token is passed twice, and JSON is asked for through the last argument, using
            // the non-redirecting client.
            val resp = apiNoRedirect.createGroup(name, type, token, token, "application/json")
            val code = resp.code()
            val location = resp.headers()["Location"] ?: resp.headers()["location"] ?: ""
            val body = try { resp.body()?.string() ?: resp.errorBody()?.string() ?: "" } catch (e: Exception) { "" }

            // 1. Succeeded
            if (body.contains("\"status\"") && body.contains("success")) return Result.success(Unit)
            // 2. Redirect
            if (code in 301..308 && location.contains("chat") && location.contains("group_id")) return Result.success(Unit)
            // 3. Error payload or chat page in a 2xx response
            if (code in 200..299 && body.isNotBlank()) {
                // A 2xx body with an error field: dead-token errors get one relogin and a retry;
                // other errors fail with the server's code.
                if (body.contains("\"error\"")) {
                    val err = try { gson.fromJson(body, JsonObject::class.java)?.get("error")?.asString } catch (e: Exception) { null }
                    if (err == "not_logged_in" || err == "invalid_token") {
                        if (retry && handleAuthFailure()) return createGroup(name, isChannel, false)
                        return Result.failure(Exception(err ?: "خطا"))
                    }
                    return Result.failure(Exception(err ?: "خطا"))
                }
                // A 2xx body mentioning chat or group_id, or any body longer than 500 characters,
                // is read as the created chat page.
                if (body.contains("chat") || body.contains("group_id") || body.length > 500) return Result.success(Unit)
            }

            // Safety-net
            val retryResp = api.createGroup(name, type, token, token, "application/json")
            // The fallback sends the create request again through the redirect-following client.
            // Any 2xx is success.
            if (retryResp.isSuccessful) return Result.success(Unit)
            val retryBody = try { retryResp.errorBody()?.string() ?: retryResp.body()?.string() ?: "" } catch (e: Exception) { "" }
            if (retryResp.code() == 200 && retryBody.isNotBlank()) {
                if (!retryBody.trimStart().startsWith("{")) {
                    if (retryBody.contains("ورود") && retryBody.contains("login")) {
                        if (retry && handleAuthFailure()) return createGroup(name, isChannel, false)
                        return Result.failure(Exception("نشست منقضی"))
                    }
                    return Result.success(Unit)
                }
            }
            Result.failure(Exception("خطا در ایجاد ($code)"))
        } catch (e: Exception) {
            // Every exception is wrapped as a connection error with its message.
            Result.failure(Exception("خطا در ارتباط: ${e.message}"))
        }
    }

    // ---------------- Upload: Photo ----------------

    /** Returns the uploaded photo path, or null on failure. */
    suspend fun uploadPhoto(file: File): String? {
        return try {
            val response = withAuthRetry({
                val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
                val part = MultipartBody.Part.createFormData(
                    "Photo",
                    file.name,
                    file.asRequestBody("image/*".toMediaTypeOrNull()),
                )
                val csrfPart = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
                api.uploadMessagePhoto(part, csrfPart)
            }) ?: run {
                Log.w(TAG, "uploadPhoto no response (auth/network)")
                return null
            }
            val json = response.body() ?: run {
                Log.w(TAG, "uploadPhoto empty body HTTP ${response.code()} err=${response.errorBody()?.string()}")
                return null
            }
            // The path is read from path, else from photo.
            if (json.get("success")?.asBoolean == true) {
                json.get("path")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: json.get("photo")?.let { if (!it.isJsonNull) it.asString else null }
            } else {
                Log.w(TAG, "uploadPhoto failed $json"); null
            }
        } catch (e: Exception) { Log.e(TAG, "uploadPhoto", e); null }
    }

    // ---------------- Upload: Document ----------------

    /** Returns Pair(doc_filename, doc_original_name) or null */
    suspend fun uploadDoc(file: File): Pair<String, String>? {
        return try {
            val ext = file.extension.lowercase()
            val mime = when (ext) {
                "mp4" -> "video/*"
                "mkv" -> "video/*"
                "avi" -> "video/*"
                "mov" -> "video/*"
                "webm" -> "video/*"
                "3gp" -> "video/*"
                "m4v" -> "video/*"
                "mp3" -> "audio/*"
                "ogg" -> "audio/*"
                "wav" -> "audio/*"
                "pdf" -> "application/pdf"
                "zip" -> "application/zip"
                "rar" -> "application/x-rar-compressed"
                else -> "*/*"
            }
            val response = withAuthRetry({
                val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
                val part = MultipartBody.Part.createFormData(
                    "document",
                    file.name,
                    file.asRequestBody(mime.toMediaTypeOrNull()),
                )
                val csrfPart = csrf.toRequestBody("text/plain".toMediaTypeOrNull())
                api.uploadDocument(part, csrfPart)
            }) ?: run {
                Log.w(TAG, "uploadDoc no response (auth/network)")
                return null
            }
            val json = response.body() ?: run {
                Log.w(TAG, "uploadDoc empty body HTTP ${response.code()} err=${response.errorBody()?.string()}")
                return null
            }
            if (json.get("success")?.asBoolean == true) {
                // The stored name comes from filename or document. The original name comes from
                // original_name, then document_name, then the local file name. A blank stored name
                // is a failure.
                val fn = json.get("filename")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: json.get("document")?.let { if (!it.isJsonNull) it.asString else null } ?: ""
                val orig = json.get("original_name")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: json.get("document_name")?.let { if (!it.isJsonNull) it.asString else null }
                    ?: file.name
                if (fn.isNotBlank()) Pair(fn, orig) else null
            } else {
                Log.w(TAG, "uploadDoc failed $json"); null
            }
        } catch (e: Exception) { Log.e(TAG, "uploadDoc", e); null }
    }

    // ---------------- Reactions ----------------

    suspend fun react(mid: Long, emoji: String): JsonObject? {
        return try {
            val response = withAuthRetry({
                val csrf = fetchCsrf()
                val body = mapOf("message_id" to mid, "reaction" to emoji)
                api.reactMessage(csrf, body)
            })
            response?.body()
        } catch (e: Exception) { null }
    }

    // Message editing

    suspend fun edit(mid: Long, content: String): JsonObject? =
        try { withAuthRetry({ run { val csrf = fetchCsrf(); api.editMessage(csrf, mapOf("id" to mid, "text" to content)) } })?.body() }
        catch (e: Exception) { null }

    // Messages

    suspend fun delete(mid: Long): JsonObject? =
        try { withAuthRetry({ run { val csrf = fetchCsrf(); api.deleteMessage(csrf, mapOf("id" to mid)) } })?.body() }
        catch (e: Exception) { null }

    suspend fun pin(gid: Long, mid: Long): JsonObject? =
        try { withAuthRetry({ run { val csrf = fetchCsrf(); api.pinMessage(csrf, mapOf("group_id" to gid, "message_id" to mid)) } })?.body() }
        catch (e: Exception) { null }

    suspend fun report(mid: Long, reason: String, details: String? = null, contentPreview: String? = null): JsonObject? = try {
        withAuthRetry({
            run {
                val csrf = fetchCsrf()
                val body = mutableMapOf<String, Any>("message_id" to mid, "reason" to reason)
                if (!details.isNullOrBlank()) body["details"] = details
                // The preview is cut to REPORT_CONTENT_PREVIEW_MAX characters. Blank optional
                // fields are left out.
                if (!contentPreview.isNullOrBlank()) body["content_preview"] = contentPreview.take(REPORT_CONTENT_PREVIEW_MAX)
                api.reportMessage(csrf, body)
            }
        })?.body()
    } catch (e: Exception) { null }

    // The calls that report a client error, send a support report and block or unblock a user,
    // each going through the authenticated request path.
    /** گزارش خطای کلاینت به سرور. در صورت موفقیت public_code را برمی‌گرداند؛
     *  پاسخ ناموفق یا هر خطایی null می‌دهد. */
    suspend fun reportClientError(
            type: String,
            message: String,
            action: String? = null,
            groupId: Long = 0,
            stack: String? = null,
            route: String? = null,
            context: Map<String, Any?>? = null
    ): String? {
        return try {
            // The version name fills both release and app_version, or "unknown" when the package
            // lookup fails.
            val version =
                try {
                    "v" + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                } catch (e: Exception) {
                    "unknown"
                }
            // Size limits: message 1000, device 160, stack 8000 and route 200 characters.
            val body: MutableMap<String, Any?> =
                    mutableMapOf<String, Any?>(
                            "platform" to "android",
                            "type" to type,
                            "message" to message.take(1000),
                            "os" to "Android ${Build.VERSION.RELEASE}",
                            "device" to
                                    "${Build.MANUFACTURER.orEmpty()} ${Build.MODEL.orEmpty()}"
                                            .trim()
                                            .take(160),
                            "release" to version,
                            "app_version" to version
                    )
            if (!action.isNullOrBlank()) body["action"] = action
            if (groupId != 0L) body["group_id"] = groupId
            if (!stack.isNullOrBlank()) body["stack"] = stack.take(8000)
            if (!route.isNullOrBlank()) body["route"] = route.take(200)
            if (!context.isNullOrEmpty()) body["context"] = context
            val res =
                    withAuthRetry {
                        api.reportClientError(csrf = fetchCsrf(), body = body)
                    }
            val data = res?.body()
            // The public_code is returned only when status is "success".
            if (data != null && data.get("status")?.asString == "success") {
                data.get("public_code")?.takeUnless { it.isJsonNull }?.asString
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /** ارسال گزارش پشتیبانی برای public_code. در صورت موفقیت
     *  (true، public_code، متن تأیید همراه با ایمیل در صورت وجود) و در غیر این صورت null. */
    suspend fun sendSupportReport(publicCode: String): Triple<Boolean, String, String>? {
        return try {
            val res =
                    withAuthRetry {
                        api.createSupportReport(
                                csrf = fetchCsrf(),
                                body = mapOf<String, Any?>("public_code" to publicCode)
                        )
                    }
            val data = res?.body()
            if (data != null && data.get("status")?.asString == "success") {
                val pc =
                        data.get("public_code")?.takeUnless { it.isJsonNull }?.asString ?: publicCode
                val confirm = data.getAsJsonObject("confirm")
                val title =
                        confirm?.get("title")?.takeUnless { it.isJsonNull }?.asString
                                ?: "گزارش خطای شما با موفقیت ثبت شد."
                val email = confirm?.get("email")?.takeUnless { it.isJsonNull }?.asString ?: ""
                // The third value is the confirm title, followed by the email on a new line when
                // there is one.
                Triple(true, pc, if (email.isNotBlank()) "$title\n$email" else title)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /** بلاک/آنبلاک کاربر: action 'block'|'unblock'.
     *  returns blocked(Boolean) or null (پاسخ ناموفق یا خطا). */
    suspend fun setBlocked(userId: Long, block: Boolean): Boolean? {
        return try {
            val res =
                    withAuthRetry {
                        api.blockUser(
                                csrf = fetchCsrf(),
                                body =
                                        mapOf(
                                                "user_id" to userId,
                                                "action" to if (block) "block" else "unblock"
                                        )
                        )
                    }
            val data = res?.body()
            if (data != null && data.get("status")?.asString == "success") {
                // The server's blocked flag is returned, not the requested action.
                data.get("blocked")?.asBoolean
            } else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun updateTyping(gid: Long, typing: Boolean): Response<JsonObject>? = try {
        withAuthRetry({
            // is_typing is sent as 1 or 0, and the raw response is returned.
            api.updateTyping(fetchCsrf(), mapOf("group_id" to gid, "is_typing" to if (typing) 1L else 0L))
        })
    } catch (_: Exception) { null }

    suspend fun getTyping(gid: Long): JsonObject? {
        return try { withAuthRetry({ api.getTyping(gid) })?.body() } catch (_: Exception) { null }
    }

    suspend fun getIncomingCalls(): List<IncomingCall> {
        return try {
            val resp = withAuthRetry({ api.getIncomingCalls() }) ?: return emptyList()
            val body = resp.body() ?: return emptyList()
            if (body.get("status")?.asString != "success") return emptyList()
            // Each call is decoded on its own, and entries that fail to decode are skipped.
            body.getAsJsonArray("calls")?.mapNotNull { el ->
                try { json.decodeFromString(IncomingCall.serializer(), el.toString()) } catch (_: Exception) { null }
            } ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    suspend fun webrtcCall(map: Map<String, Any?>): JsonObject? {
        return try {
            val resp = withAuthRetry({
                // Fall back to the stored token when a fresh one can't be fetched
                var c = fetchCsrf()
                if (c.isEmpty()) c = prefs.getCsrf() ?: ""
                if (c.isEmpty()) Log.w("IxtanexRepo", "webrtcCall: csrf empty body=$map")
                Log.d("IxtanexRepo", "webrtcCall req csrfLen=${c.length} body=$map")
                api.webrtcCall(c, map)
            })
            // An error response is still parsed from its error body when that body holds JSON, so
            // callers see the server's error object.
            if (resp == null) { null } else resp.body()?.also { Log.d("IxtanexRepo", "webrtcCall resp ${resp.code()} $it") } ?: run {
                val raw = resp.errorBody()?.string()
                Log.w("IxtanexRepo", "webrtcCall HTTP ${resp.code()} err=$raw")
                if (raw.isNullOrBlank()) null else try { gson.fromJson(raw, JsonObject::class.java) } catch (_: Exception) { null }
            }
        } catch (e: Exception) { Log.e("IxtanexRepo", "webrtcCall exception", e); null }
    }

    // FCM Push
    suspend fun registerFcmToken(fcmToken: String): Boolean {
        return try {
            val resp = withAuthRetry {
                api.registerFcmToken(mapOf("token" to fcmToken, "platform" to "android"))
            } ?: return false
            // Needs a 2xx status and status "success".
            val ok = resp.isSuccessful && resp.body()?.get("status")?.asString == "success"
            Log.d("IxtanexFCM", "registerFcmToken ${fcmToken.take(12)}... -> $ok code=${resp.code()} body=${resp.body()}")
            ok
        } catch (e: Exception) {
            Log.w("IxtanexFCM", "registerFcmToken failed", e)
            false
        }
    }

    suspend fun unregisterFcmToken(fcmToken: String): Boolean {
        return try {
            val resp = withAuthRetry {
                // The same endpoint as registration, with remove true.
                api.registerFcmToken(mapOf("token" to fcmToken, "remove" to true))
            }
            resp?.isSuccessful == true
        } catch (_: Exception) { false }
    }

    /**
     * Fetch the current FCM token, try to register it with the backend and persist it locally.
     * If registration fails, keep the token as pending for a later retry.
     */
    private suspend fun autoRegisterFcmToken() {
        try {
            Log.d("IxtanexFCM", "autoRegisterFcmToken start")
            // The Firebase token task is awaited on the IO dispatcher.
            val token = withContext(Dispatchers.IO) {
                FirebaseMessaging.getInstance().token.await()
            }
            Log.d("IxtanexFCM", "autoRegisterFcmToken got token ${token?.take(12)}... len=${token?.length}")
            if (token.isNullOrBlank()) {
                Log.w("IxtanexFCM", "autoRegisterFcmToken empty token")
                return
            }
            val ok = registerFcmToken(token)
            try {
                val fcmPrefs = ctx.getSharedPreferences("fcm", Context.MODE_PRIVATE)
                fcmPrefs.edit().putString("last_token", token).apply()
                // last_token is always stored so logout can unregister it. pending_token is
                // cleared on success and set on failure for a later retry.
                if (ok) fcmPrefs.edit().remove("pending_token").apply() else fcmPrefs.edit().putString("pending_token", token).apply()
            } catch (_: Exception) {}
            Log.d("IxtanexFCM", "autoRegisterFcmToken result $ok")
            if (!ok) {
                Log.w("IxtanexFCM", "autoRegister failed, will retry via MainActivity pending")
            }
        } catch (e: Exception) {
            Log.w("IxtanexFCM", "autoRegisterFcmToken exception", e)
        }
    }

    // ─── Group Management ──────────────────────────────────────

    suspend fun inviteUser(groupId: Long, userId: Long): Boolean {
        return try {
            val resp = withAuthRetry {
                val csrf = fetchCsrf()
                api.inviteUser(groupId, userId, csrf)
            }
            if (resp != null) {
                val html = resp.body()?.string() ?: return false
                // Success is read from HTML markers, including the already-a-member text.
                val ok = html.contains("alert-success") ||
                    html.contains("با موفقیت به گروه اضافه شد") ||
                    html.contains("این کاربر قبلاً به گروه اضافه شده است")
                if (!ok) {
                    // On failure the first alert-danger text is logged, or else the first 200
                    // characters of the page.
                    val err = Regex("alert-danger[^>]*>\\s*<[^>]*>\\s*([^<]+)").find(html)?.groupValues?.getOrNull(1)?.trim()
                    Log.w("IxtanexRepo", "inviteUser failed: ${err ?: html.take(200)}")
                }
                ok
            } else false
        } catch (e: Exception) { false }
    }

    suspend fun currentUserId(): Long = prefs.getUserId()

    suspend fun logout() {
        // حتماً قبل از پاک‌کردن session، توکن FCM را از سرور deregister کن
        try {
            val fcmPrefs = ctx.getSharedPreferences("fcm", Context.MODE_PRIVATE)
            val lastToken = fcmPrefs.getString("last_token", null)
            if (!lastToken.isNullOrBlank()) unregisterFcmToken(lastToken)
        } catch (_: Exception) {
            // ignore — حتی اگر سرور در دسترس نباشد، ادامه می‌دهیم تا logout انجام شود
        }

        // هم‌زمان‌سازی state OS (قبل از قطع session):
        // 1) همهٔ worker ها لغو می‌شوند
        // 2) notificationهای نمایش‌داده‌شده پاک می‌شوند
        try { WorkManager.getInstance(ctx).cancelAllWork() } catch (_: Exception) {}
        try { (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll() } catch (_: Exception) {}

        // The server logout is best-effort; local cleanup continues even when it fails.
        try { api.logout() } catch (_: Exception) {}
        ApiClient.clearCookies()
        knownLast.clear()
        chatCache.clear()
        // previewCache is cleared here, while expireSession leaves it in place.
        previewCache.clear()
        // cache ذخیره‌شدهٔ گفتگوها هم پاک می‌شود
        try { db.chatCacheDao().clear() } catch (_: Exception) {}
        ctx.getSharedPreferences("ixtanex_notif", Context.MODE_PRIVATE)
            .edit().clear().apply()
        prefs.clearSession()
    }

    companion object {
        private const val TAG = "IxtanexRepo"
        private const val REPORT_CONTENT_PREVIEW_MAX = 500
        /** The failure text of a send that got no answer; plain text has then been queued in the outbox. */
        const val QUEUED_OFFLINE = "آفلاین — در صف ارسال قرار گرفت"
        /** نام پیش‌فرض دستگاه از سازنده و مدل گوشی. */
        fun defaultDeviceName(): String {
            // Only the first letter of the manufacturer is made upper case.
            val manufacturer = Build.MANUFACTURER.let { m ->
                if (m.isEmpty()) "" else m[0].uppercase() + m.substring(1)
            }
            val model = Build.MODEL ?: ""
            // Example: manufacturer "acme" and model "X1" give "Acme X1". Model "ACME X1" already
            // starts with the name, ignoring case, and is used alone.
            return if (model.startsWith(manufacturer, ignoreCase = true)) model
                   else "$manufacturer $model".trim()
        }
    }

    /**
     * Verified snapshot of a chat's E2EE readiness. members and devices come from parseChatState,
     * and epoch decides whether the outbound session can be reused.
     */
    data class E2eeChatState(
        val chatId: Long,
        val enabled: Boolean,
        val ready: Boolean,
        val reason: String,
        val epoch: Int,
        val isPrivate: Boolean,
        val isChannel: Boolean,
        val missing: List<String>,
        val members: List<E2eeMember>,
        /** فهرست دستگاه‌های E2EE اعضای گفتگو. */
        val devices: List<E2eeDevice>,
    )

    /**
     * verifyChatState rebuilds and checks the fields from deviceId to deviceSig, together with
     * platform, name and the user id. otkKey is needed to open a new outbound session.
     */
    data class E2eeDevice(
        val userId: Long,
        val deviceId: String,
        val curve25519: String,
        val ed25519: String,
        val accountSig: String,
        val deviceSig: String,
        val platform: String = "",
        val name: String = "",
        val otkKey: String? = null,
    )

    /**
     * A null identityPub makes verifyChatState fail. isService allows the identity key to change.
     */
    data class E2eeMember(
        val userId: Long,
        val username: String,
        val identityPub: String?,
        val isBot: Boolean,
        val isService: Boolean = false,
        val devices: List<E2eeDevice>,
    )

    // Decrypted end-to-end message content; which fields are set depends on [kind].
    data class E2eePayload(
        val kind: String,
        val text: String? = null,
        val items: JSONArray? = null,
        val fileId: String? = null,
        val fileKey: String? = null,
        val fileNonce: String? = null,
        val fileSize: Int = 0,
        val fileSha: String? = null,
        val mime: String? = null,
        val name: String? = null,
        val duration: Int = 0,
        val waveform: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val replyTo: Long = 0L,
        val caption: String = "",
        val title: String? = null,
        val closed: Boolean = false,
        val seq: Int = 0,
    )

    /**
     * States that postLoginE2ee returns as successful results: Error for server-side problems,
     * Locked when the password is needed or wrong, NotInitialized before enrollment, and Ready
     * afterwards.
     */
    sealed class E2eeState {
        class Error(val message: String) : E2eeState()

        class Locked(val message: String) : E2eeState()

        object NotInitialized : E2eeState()

        object Ready : E2eeState()
    }

    /**
     * icon holds the suffix text found beside a text badge.
     */
    private data class OwnBadge(
        val name: String?,
        val color: String?,
        val photo: String?,
        val display: String?,
        val icon: String? = null,
    )
}
