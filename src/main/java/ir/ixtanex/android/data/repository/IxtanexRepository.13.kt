package ir.ixtanex.android.data.repository

import android.content.Context
import android.util.Log
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager
import org.json.JSONObject

// This file shows part of the class IxtanexRepository: the fetch and verification of
// chat E2EE state, and the post-login E2EE setup. The other members live in other parts.
// Members used here but declared elsewhere in the class:
//   private suspend fun e2eeStatusRaw(): JsonObject
//   private suspend fun e2eeCall(action: String, map: Map<String, Any>): JsonObject
//   private fun parseChatState(status: JsonObject): E2eeChatState
//   suspend fun processE2eePending(): Int
//   private suspend fun registerDevice(password: String, status: JsonObject, deviceName: String): Result<Unit>
//   companion object { fun defaultDeviceName(): String }
class IxtanexRepository(
    private val context: Context,
    private val api: IxtanexApi,
    private val prefs: PreferencesManager
) {

    suspend fun e2eeChatState(gid: Long): Result<E2eeChatState> {
        return try {
            val response = api.e2eeChatState(groupId = gid)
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
            val pinned = m.identityPub
                ?: return Result.failure(Exception("کلید هویت ${m.username} موجود نیست"))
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
                val signedPayload = org.json.JSONObject()
                    .put("user_id", m.userId.toString())
                    .put("device_id", dev.deviceId)
                    .put("platform", dev.platform)
                    .put("name", dev.name)
                    .put("curve25519", dev.curve25519)
                    .put("ed25519", dev.ed25519)
                    .put("account_sig", dev.accountSig)
                    .put("device_sig", dev.deviceSig)
                if (!E2eeManager.verifyDeviceRecord(signedPayload, pinned)) {
                    android.util.Log.w("IxtanexE2EE", "device_sig failed: user=${m.username}(${m.userId}) device=${dev.deviceId} platform=${dev.platform} name=${dev.name} idPubPrefix=${pinned.take(12)}")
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
        val status = try {
            e2eeStatusRaw()
        } catch (e: Exception) {
            return Result.failure(e)
        }

        val userId = status.get("user_id")?.takeUnless { it.isJsonNull }?.asLong ?: prefs.getUserId()
        if (userId > 0L) {
            prefs.setUserId(userId)
            E2eeManager.initialize(context, userId)
        }

        if (status.get("schema_ready")?.asBoolean != true) {
            return Result.success(E2eeState.Error("مایگریشن رمزنگاری روی سرور اجرا نشده است؛ بعداً تلاش کنید"))
        }
        if (status.get("enrolled")?.asBoolean != true) {
            return Result.success(E2eeState.NotInitialized)
        }

        val device: JSONObject? = try {
            E2eeManager.loadDevice()
        } catch (e: Exception) {
            null
        }

        val activeIds = ArrayList<String>()
        status.getAsJsonArray("devices")?.forEach { element ->
            val dev = element.asJsonObject
            if (dev.get("status")?.asString == "active") {
                activeIds.add(dev.get("device_id").asString)
            }
        }

        if (device == null || !activeIds.contains(device.getString("deviceId"))) {
            Log.w("IxtanexE2EE",
                "device re-register: local=${device?.getString("deviceId") ?: "none"} active=${activeIds.size}")
            if (password.isBlank()) {
                return Result.success(E2eeState.Locked("برای افزودن این دستگاه رمز عبور حساب لازم است"))
            }
            val registered = registerDevice(password, status, deviceName)
            if (!registered.isSuccess) {
                val err = registered.exceptionOrNull()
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

}
