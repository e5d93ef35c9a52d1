package ir.ixtanex.android.data.repository

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.ChatPreview

class IxtanexRepository(
    private val ctx: Context,
    private val api: IxtanexApi,
    private val prefs: PreferencesManager
) {
    /**
     * Volatile so a value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var lastErrorDetail: String? = null

    private val knownLast = LinkedHashMap<Long, Long>()
    private val chatCache = ArrayList<ChatPreview>()
    private val previewCache = HashMap<Long, Pair<Long, String>>()

    suspend fun currentUserId(): Long = prefs.getUserId()

    suspend fun logout() {
        // حتماً قبل از پاک‌کردن session، توکن FCM را از سرور deregister کن
        try {
            // Only the last stored token is unregistered. A missing or blank token skips the
            // server call, and a failure here never stops the logout.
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

        // Server logout runs before cookies are cleared. Its failure is ignored so the local state
        // below is always wiped.
        try { api.logout() } catch (_: Exception) {}
        ApiClient.clearCookies()
        knownLast.clear()
        chatCache.clear()
        previewCache.clear()
        // cache ذخیره‌شدهٔ گفتگوها هم پاک می‌شود
        try { getDb().chatCacheDao().clear() } catch (_: Exception) {}
        ctx.getSharedPreferences("ixtanex_notif", Context.MODE_PRIVATE)
            .edit().clear().apply()
        prefs.clearSession()
    }

    companion object {
        /** نام پیش‌فرض دستگاه از سازنده و مدل گوشی. */
        fun defaultDeviceName(): String {
            val manufacturer = android.os.Build.MANUFACTURER.let { m ->
                if (m.isEmpty()) "" else m[0].uppercase() + m.substring(1)
            }
            val model = android.os.Build.MODEL ?: ""
            // This avoids repeating the maker: "Google" with model "Google Pixel 7" gives "Google
            // Pixel 7", and "samsung" with "SM-G991B" gives "Samsung SM-G991B". An empty maker
            // prefixes every model, so the model is returned alone.
            return if (model.startsWith(manufacturer, ignoreCase = true)) model
                   else "$manufacturer $model".trim()
        }
    }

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

}
