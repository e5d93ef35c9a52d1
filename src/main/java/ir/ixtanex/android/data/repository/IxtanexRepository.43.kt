package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import ir.ixtanex.android.data.api.IxtanexApi
import kotlinx.coroutines.tasks.await

class IxtanexRepository private constructor(
    private val ctx: Context,
    private val cookieJar: PersistentCookieJar,
    private val api: IxtanexApi,
    private val csrfInterceptor: CsrfInterceptor
) {
    // FCM Push
    suspend fun registerFcmToken(fcmToken: String): Boolean {
        return try {
            val resp = withAuthRetry {
                api.registerFcmToken(mapOf("token" to fcmToken, "platform" to "android"))
            } ?: return false
            // Requires both an HTTP success code and a body status of "success".
            val ok = resp.isSuccessful && resp.body()?.get("status")?.asString == "success"
            android.util.Log.d("IxtanexFCM", "registerFcmToken ${fcmToken.take(12)}... -> $ok code=${resp.code()} body=${resp.body()}")
            ok
        } catch (e: Exception) {
            android.util.Log.w("IxtanexFCM", "registerFcmToken failed", e)
            false
        }
    }

    suspend fun unregisterFcmToken(fcmToken: String): Boolean {
        return try {
            val resp = withAuthRetry {
                // Unregistering uses the same endpoint as registering, with a "remove" flag in
                // place of the platform field.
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
            android.util.Log.d("IxtanexFCM", "autoRegisterFcmToken start")
            val token = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                FirebaseMessaging.getInstance().token.await()
            }
            android.util.Log.d("IxtanexFCM", "autoRegisterFcmToken got token ${token?.take(12)}... len=${token?.length}")
            if (token.isNullOrBlank()) {
                android.util.Log.w("IxtanexFCM", "autoRegisterFcmToken empty token")
                return
            }
            val ok = registerFcmToken(token)
            try {
                val prefs = ctx.getSharedPreferences("fcm", android.content.Context.MODE_PRIVATE)
                // The last token is stored either way; the pending token is set on failure and
                // cleared on success, for a later retry.
                prefs.edit().putString("last_token", token).apply()
                if (ok) prefs.edit().remove("pending_token").apply() else prefs.edit().putString("pending_token", token).apply()
            } catch (_: Exception) {}
            android.util.Log.d("IxtanexFCM", "autoRegisterFcmToken result $ok")
            if (!ok) {
                android.util.Log.w("IxtanexFCM", "autoRegister failed, will retry via MainActivity pending")
            }
        } catch (e: Exception) {
            android.util.Log.w("IxtanexFCM", "autoRegisterFcmToken exception", e)
        }
    }

    // ─── Group Management ──────────────────────────────────────

    suspend fun inviteUser(groupId: Long, userId: Long): Boolean {
        return try {
            val resp = withAuthRetry {
                // The CSRF token is fetched inside the retry block, so each attempt sends a fresh
                // token rather than reusing one from before re-authentication.
                val csrf = fetchCsrf()
                api.inviteUser(groupId, userId, csrf)
            }
            if (resp != null) {
                val html = resp.body()?.string() ?: return false
                // The endpoint replies with HTML, so success is detected by any of these three
                // markers in the page text.
                val ok = html.contains("alert-success") ||
                    html.contains("با موفقیت به گروه اضافه شد") ||
                    html.contains("این کاربر قبلاً به گروه اضافه شده است")
                if (!ok) {
                    // Only used for logging; takes the first text after an alert-danger element,
                    // else the first 200 characters.
                    val err = Regex("alert-danger[^>]*>\\s*<[^>]*>\\s*([^<]+)").find(html)?.groupValues?.getOrNull(1)?.trim()
                    android.util.Log.w("IxtanexRepo", "inviteUser failed: ${err ?: html.take(200)}")
                }
                ok
            } else false
        } catch (e: Exception) { false }
    }

}
