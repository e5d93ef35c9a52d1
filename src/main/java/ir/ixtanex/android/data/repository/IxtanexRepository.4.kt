package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.ChatPreview
import kotlinx.coroutines.sync.Mutex
import java.util.ArrayList
import java.util.LinkedHashMap

class IxtanexRepository private constructor(
    private val prefs: PreferencesManager,
    private val apiNoRedirect: IxtanexApi,
    private val onSessionExpired: (() -> Unit)?,
) {
    @Volatile private var lastReloginAttempt: Long = 0L
    @Volatile private var reloginFails: Int = 0
    internal val knownLast = LinkedHashMap<Long, Long>()
    private val chatCache = ArrayList<ChatPreview>()
    private val authMutex = Mutex()

    // رجیستر — صفحه ثبت‌نام سایت
    // جریان: گرفتن csrf → POST فرم (بدون follow) → ذخیره سشن
    suspend fun register(username: String, email: String, fullname: String, pass: String, pass2: String): Result<Unit> {
        return try {
            val token = fetchCsrf()
            if (token.isEmpty()) return Result.failure(Exception("توکن نامعتبر"))
            // رجیستر بدون followRedirects؛ موفقیت = ریدایرکت ۳۰۱ تا ۳۰۸
            val resp = apiNoRedirect.register(username, email, fullname, pass, pass2, token)
            val code = resp.code()
            // Redirects are not followed, so a 301–308 status itself signals success.
            if (code in 301..308) {
                prefs.saveSession(ApiClient.getCookies(), token, 0L, username)
                // A failed FCM registration does not fail the registration result.
                try { autoRegisterFcmToken() } catch (_: Exception) {}
                Result.success(Unit)
            } else {
                // An unreadable body becomes empty, which gives the generic error.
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
        // Without saved credentials this returns false, so the caller expires the session.
        val creds = try { prefs.getRememberCreds() } catch (_: Exception) { null } ?: return false
        // سقف ریت: حداکثر یک تلاش لاگین در هر ۱۰ ثانیه
        var doIt = false
        try {
            authMutex.lock()
            try {
                // The check and the timestamp update both happen under authMutex, so of several
                // concurrent failures only one per 10 seconds reaches login.
                if (System.currentTimeMillis() - lastReloginAttempt >= 10_000L) {
                    lastReloginAttempt = System.currentTimeMillis(); doIt = true
                }
            } finally { authMutex.unlock() }
        } catch (_: Exception) {}
        // Inside the 10-second window this returns true without logging in, so handleAuthFailure
        // treats the session as recovered and does not expire it.
        if (!doIt) return true  // یک تلاش اخیر در حال/چند ثانیه قبل انجام شده — دوباره تلاش نکن
        return try {
            // Clearing cookies first keeps the stale session cookie out of the login request.
            ApiClient.clearCookies() // سشن کهنه را پاک کن، سپس لاگین تازه
            val (u, p) = creds
            val res = login(u, p, remember = true)
            if (res.isSuccess) { reloginFails = 0; try { fetchCsrf() } catch (_: Exception) {} ; true }
            else {
                // The counter resets only on a successful relogin, so three failures in a row are
                // needed, however far apart they are.
                reloginFails++
                if (reloginFails >= 3) expireSession() // ۳ شکست پیاپی ⇒ force-logout
                false
            }
        } catch (_: Exception) { false }
    }

    /** سشن منقضی‌شده را پاک کن و onSessionExpired را صدا بزن. */
    private suspend fun expireSession() {
        try { ApiClient.clearCookies() } catch (_: Exception) {}
        knownLast.clear()
        chatCache.clear()
        try { prefs.clearSession() } catch (_: Exception) {}
        try { onSessionExpired?.invoke() } catch (_: Exception) {}
    }

    /** مدیریت یک خطای احراز هویت: بازلاگین نامرئی؛ اگر نشد فرود. true = سشن بازیابی شد. */
    private suspend fun handleAuthFailure(): Boolean {
        if (trySilentRelogin()) return true
        expireSession()
        return false
    }

    /** تشخیص خطاهای احراز هویت (HTTP یا body جیسون). */
    private fun isAuthError(code: Int, err: String): Boolean =
        code == 401 || code == 403 || err == "not_logged_in" || err == "invalid_token"
}
