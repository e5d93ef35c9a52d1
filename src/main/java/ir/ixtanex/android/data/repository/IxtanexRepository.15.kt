package ir.ixtanex.android.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager
import org.gallarel.olm.OlmAccount

class IxtanexRepository(
    private val prefs: PreferencesManager
) {
    private val gson = Gson()

    // ‎E2EE--- ثبت دستگاه + انتشار کلیدهای یک‌بارمصرف.
    // دستگاهِ لغوشده (device_revoked/conflict) → پاکسازی و کار را برای یک‌بار دیگر شروع کن.
    private suspend fun registerDevice(ixtanexPassword: String, materials: JsonObject, deviceName: String): Result<Unit> = runCatching {
        val identity = E2eeManager.loadIdentity() ?: run {
            val bundle = materials.get("bundle").takeIf { it != null && !it.isJsonNull }?.asString
                ?: throw E2eeUnlockFailedException("نسخه پشتیبان کلید حساب پیدا نشد")
            // Any unwrap failure is reported as a password mismatch. The identity is saved only
            // after a successful unwrap.
            try {
                E2eeManager.unwrapBundle(bundle, ixtanexPassword, prefs.getUserId().toLong())
            } catch (e: Exception) {
                throw E2eeUnlockFailedException("رمز عبور با کلید پشتیبان حساب مطابقت ندارد")
            }.also { E2eeManager.saveIdentity(it.first, it.second) }
        }
        // سازگاری: کلید هویت ذخیره‌شده با کلید ثبت‌شده در سرور باید یکی باشد
        val registeredPub = materials.get("identity_pub").takeIf { it != null && !it.isJsonNull }?.asString
        // A missing or JSON-null identity_pub skips this check. Only a real mismatch aborts.
        if (registeredPub != null && registeredPub != identity.second) {
            throw Exception("کلید هویت حساب با سرور مطابقت ندارد؛ عملیات متوقف شد")
        }
        // An unreadable stored device counts as absent, so a fresh account is created instead of
        // failing.
        val stored = try {
            E2eeManager.loadDevice()
        } catch (e: Exception) {
            null
        }
        val account: OlmAccount
        val deviceId: String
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
            prefs.getUserId().toLong(), deviceId, "android", deviceName)
        record.put("pk_enc_pub", E2eeManager.ensurePkKeyPair())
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
            // Only the explicit server codes device_revoked or device_conflict cause the device to
            // be forgotten and registration to start again. Any other failure, network errors
            // included, is rethrown unchanged.
            val revoked = msg.contains("device_revoked") || msg.contains("device_conflict")
            if (!revoked) throw e
            E2eeManager.forgetDevice()
            return registerDeviceInternal(ixtanexPassword, materials, deviceName, true)
        }
        // The account is persisted only after the server accepts the upload. If the call fails,
        // the newly generated keys are not saved.
        E2eeManager.saveDevice(account, deviceId)
    }
}
