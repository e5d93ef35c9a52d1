package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.Gson
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager

class IxtanexRepository(
    private val ctx: Context,
    private val prefs: PreferencesManager,
    private val gson: Gson,
) {
    suspend fun e2eeUnlockAndEnroll(password: String, deviceName: String): Result<Unit> {
        // A failure from postLoginE2ee is returned as it is. Only NotInitialized goes on to create
        // a new identity, and Locked or Error become failures carrying the server's message.
        return when (val s = postLoginE2ee(password, deviceName).getOrElse { return Result.failure(it) }) {
            is E2eeState.Ready -> Result.success(Unit)
            is E2eeState.Locked -> Result.failure(Exception(s.message))
            is E2eeState.NotInitialized -> e2eeInitialize(password, deviceName)
            is E2eeState.Error -> Result.failure(Exception(s.message))
        }
    }

    /** وضعیت رمزنگاری خود کاربر؛ خطا به Result.failure تبدیل می‌شود. */
    suspend fun e2eeStatus(): Result<com.google.gson.JsonObject> = try {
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
        return runCatching {
            val status = e2eeStatusRaw()
            // A missing or null user_id in the status falls back to the stored id. Only a positive
            // id is written back to preferences.
            val uid = status.get("user_id")?.takeIf { !it.isJsonNull }?.asLong
                ?: prefs.getUserId().toLong()
            if (uid > 0) prefs.setUserId(uid)
            E2eeManager.initialize(ctx, uid)
            // این خطا مستقیم برگردانده می‌شود و از نگاشت خطای سرور عبور نمی‌کند
            if (status.get("enrolled")?.asBoolean == true)
                return Result.failure(Exception("این حساب قبلاً رمزنگاری را فعال کرده است؛ از «ثبت دستگاه» استفاده کنید"))

            val seed = E2eeManager.generateIdentitySeed()
            val identityPub = E2eeManager.identityPublic(seed)
            val identityBundle = E2eeManager.wrapBundle(seed, identityPub, password, uid)
            val (account, curve25519) = E2eeManager.createDeviceAccount()
            val doc = E2eeManager.signedDeviceRecord(account, seed, uid, curve25519, "android", deviceName)
            // کلید عمومی PK به سند دستگاه افزوده می‌شود
            val pubPk = E2eeManager.ensurePkKeyPair()
            doc.put("pk_enc_pub", pubPk)
            // Fifty one-time keys are uploaded together with the first device record.
            val otks = E2eeManager.generateOneTimeKeys(account, 50)
            val fallback = E2eeManager.generateFallbackKey(account)

            val body = mapOf<String, Any>(
                "identity_pub" to identityPub,
                "bundle" to identityBundle,
                "device" to gson.fromJson(doc.toString(), Map::class.java),
                "otks" to gson.fromJson(otks.toString(), List::class.java),
                "fallback" to (fallback?.let { gson.fromJson(it.toString(), Map::class.java) } ?: emptyMap<String, Any>()),
            )
            // If this call throws, nothing below runs. The seed and device account are never saved
            // locally, so a retry builds fresh keys.
            e2eeCall("init", body)
            // پس از موفقیت سرور، کلیدها را محلی پر کن
            E2eeManager.saveIdentity(seed, identityPub)
            E2eeManager.saveDevice(account, curve25519)
            // پیام‌های رمزِ در انتظار را همین حالا پردازش کن؛ خطای آن نتیجه را تغییر نمی‌دهد
            try {
                processE2eePending()
            } catch (e: Exception) {
            }
        }.recoverCatching { e ->
            throw Exception(e2eeServerErrorText(e.message.orEmpty()) ?: e.message ?: "فعال‌سازی رمزنگاری ناموفق بود")
        }
    }
}
