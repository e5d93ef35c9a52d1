package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager

class IxtanexRepository(
    private val api: IxtanexApi,           // Auto-redirect
    private val apiNoRedirect: IxtanexApi, // No auto-redirect (login)
    private val prefs: PreferencesManager
) {
    // ════════════ AUTH ════════════

    /**
     * Fetches a security token, submits the credentials, checks the response for redirects, bans and
     * wrong credentials, saves the session and remember-me data, and then registers the push token.
     */
    suspend fun login(username: String, password: String, remember: Boolean): Result<Unit> {
        return try {
            val csrf = fetchCsrf()
            if (csrf.isEmpty()) return Result.failure(Exception("خطا در دریافت توکن امنیتی"))

            val resp = apiNoRedirect.login(username, password, csrf, if (remember) "1" else null)
            val code = resp.code()
            val location = resp.headers()["Location"] ?: resp.headers()["location"] ?: ""
            val errorBody = try {
                resp.errorBody()?.string() ?: resp.body()?.string() ?: ""
            } catch (_: Exception) { "" }

            // ── Check banned ──
            if (location.contains("banned") || errorBody.contains("مسدود") || errorBody.contains("banned")) {
                return Result.failure(Exception("حساب شما مسدود شده است و امکان ورود وجود ندارد"))
            }

            // ── Success: redirect away from the login page ──
            var loggedIn = false
            if (code in 301..308 && (location.contains("index") || location == "/" || !location.contains("login"))) {
                prefs.saveSession(ApiClient.getCookies(), csrf, 0, username)
                loggedIn = true
            }
            // ── Wrong credentials ──
            else if (errorBody.contains("نام کاربری یا کلمه عبور نادرست")) {
                return Result.failure(Exception("نام کاربری یا کلمه عبور نادرست است"))
            }
            // ── Check if PHPSESSID set (alternative success indicator) ──
            else if (code == 200 && ApiClient.getCookies().contains("PHPSESSID")) {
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

            if (!loggedIn) {
                return Result.failure(Exception("خطا در ورود ($code)"))
            }

            // Save remember credentials
            prefs.saveRememberCreds(username, password, remember)

            // Auto-register FCM token for notifications (failures ignored)
            try { autoRegisterFcmToken() } catch (_: Exception) {}

            // Refresh CSRF after login
            try { fetchCsrf() } catch (_: Exception) {}

            Result.success(Unit)
        } catch (e: Exception) {
            if (e.message?.contains("مسدود") == true) {
                Result.failure(e)
            } else {
                Result.failure(Exception("خطا در ارتباط: ${e.message}"))
            }
        }
    }
}
