package ir.ixtanex.android.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager
import org.gallarel.olm.OlmSession

class IxtanexRepository(
    private val ctx: Context,
    private val prefs: PreferencesManager,
    private val gson: Gson,
) {

    // ── E2EE: مدیریت دستگاه و ارسال/دریافت پیام رمزشده ──────────
    private suspend fun registerDeviceInternal(
        password: String, status: JsonObject, deviceName: String?, fresh: Boolean,
    ): Result<Unit> {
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

        // Saved only after the server accepted the registration. A failed call returns above, so
        // the new account and its keys are never stored.
        E2eeManager.saveDevice(account, deviceId)
        return Result.success(Unit)
    }

    private suspend fun requireUnlocked() {
        E2eeManager.initialize(ctx, prefs.getUserId())
        if (!E2eeManager.isUnlocked()) {
            // A load failure is only logged. The check below turns a still-locked state into the
            // thrown error.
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
        // When every session is already stored, no claim request is sent.
        if (deviceIds.isEmpty()) return emptyMap()
        val resp = e2eeCall("claim_keys", mapOf("chat_id" to gid, "devices" to deviceIds))
        // دستگاه‌های ناشناخته رد می‌شوند — از همان read-model امضاشده ساخته شده‌اند
        val known = state.devices.associateBy(E2eeDevice::deviceId)
        return buildMap {
            resp.getAsJsonArray("devices")?.forEach {
                val d = parseDevice(it.asJsonObject)
                val k = known[d.deviceId]
                    ?: throw Exception("دستگاه ناشناخته در پاسخ کلیدها")
                // Keys from the server must match the signed device list. An unknown device or a
                // mismatch fails the whole claim instead of skipping that device.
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
        // Keys are claimed only for devices with no stored session, so an existing session is
        // reused and no one-time key is spent on it.
        val missing = deviceIds.filter { E2eeManager.loadSession(it) == null }
        val keys = claimKeys(state.chatId, state, missing)
        return deviceIds.associateWith { did ->
            E2eeManager.loadSession(did) ?: run {
                val k = keys[did]?.otkKey
                    ?: throw Exception("کلید یک‌بارمصرف دستگاه موجود نیست")
                val session = E2eeManager.createOutboundSession(keys[did]!!.curve25519, k)
                // Saved at once so the next send finds it at the check above instead of claiming
                // another key.
                E2eeManager.saveSession(did, session)
                session
            }
        }
    }

    /** ارسال پیام‌های send-to-device؛ فهرست خالی چیزی نمی‌فرستد. */
    private suspend fun sendToDevice(gid: Long, messages: List<Map<String, Any>>) {
        if (messages.isEmpty()) return
        e2eeCall("send_to_device", mapOf(
            "chat_id" to gid, "sender_device" to E2eeManager.deviceId(), "messages" to messages))
    }

}
