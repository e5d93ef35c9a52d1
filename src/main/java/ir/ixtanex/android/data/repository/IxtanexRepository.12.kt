package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager

class IxtanexRepository(private val ctx: Context) {

    private val prefs = PreferencesManager(ctx)
    val api: IxtanexApi = RetrofitClient.getApi(ctx)

    suspend fun changePassword(oldPass: String, newPass: String): Result<String> {
        return try {
            // The CSRF token is fetched inside the block, so each run of the block gets its own
            // token.
            val r = withAuthRetry({ val c=fetchCsrf(); api.changePassword(oldPass,newPass,c) })
            val body = r?.body() ?: return Result.failure(Exception("خطا در ارتباط با سرور"))
            if (body.get("success")?.asBoolean == true)
                Result.success(body.get("message")?.takeIf{!it.isJsonNull}?.asString ?: "رمز عبور تغییر کرد")
            else Result.failure(Exception(body.get("message")?.takeIf{!it.isJsonNull}?.asString ?: "خطا در تغییر رمز"))
        } catch (e: Exception) { Result.failure(e) }
    }

    // Status sends this device's id; calls are CSRF-protected with the
    // action in the body.
    private suspend fun e2eeStatusRaw(): JsonObject {
        // The manager is initialized with the user id before deviceId() is read.
        E2eeManager.initialize(ctx, prefs.getUserId())
        return api.e2eeStatus(deviceId = E2eeManager.deviceId()).body()
            ?: throw Exception("پاسخ خالی از سرور")
    }

    private suspend fun e2eeCall(action: String, body: Map<String, Any>): JsonObject {
        // Fall back to the stored token when a fresh one could not be fetched
        var csrf = fetchCsrf()
        if (csrf.isEmpty()) csrf = prefs.getCsrf() ?: ""
        // The caller's map is copied rather than changed, and "action" overwrites any key of that
        // name the caller passed.
        val payload = HashMap<String, Any>(body)
        payload["action"] = action
        val response = api.e2eeCall(csrf, payload)
        val obj = response.body() ?: throw Exception("پاسخ خالی از سرور")
        // && binds tighter than ||, so this fails on a non-2xx status or on an explicit
        // success=false. A body with no "success" key passes.
        if (!response.isSuccessful || obj.has("success") && !obj.get("success").asBoolean) {
            throw Exception(if (obj.has("error")) obj.get("error").asString else "e2ee_request_failed")
        }
        return obj
    }

    private fun parseDevice(o: JsonObject): E2eeDevice {
        // otk is null when the "otk" object or its key is absent or JSON null.
        val otk = o.getAsJsonObject("otk")?.get("key")?.takeIf { !it.isJsonNull }?.asString
        return E2eeDevice(
            userId = o.get("user_id")?.takeIf { !it.isJsonNull }?.asLong ?: 0,
            deviceId = o.get("device_id")?.asString ?: "",
            curve25519 = o.get("curve25519")?.asString ?: "",
            ed25519 = o.get("ed25519")?.asString ?: "",
            accountSig = o.get("account_sig")?.asString ?: "",
            deviceSig = o.get("device_sig")?.asString ?: "",
            platform = o.get("platform")?.takeIf { !it.isJsonNull }?.asString ?: "",
            name = o.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "",
            otk = otk
        )
    }

    private fun parseChatState(obj: JsonObject): E2eeChatState {
        val members = mutableListOf<E2eeMember>()
        val devices = mutableListOf<E2eeDevice>()
        obj.getAsJsonArray("members")?.forEach { m ->
            val mo = m.asJsonObject
            // user_id is required here. A member without it fails the whole parse.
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
        // An entry with no username is still added as "", so the list keeps one slot per missing
        // entry.
        obj.getAsJsonArray("missing")?.forEach { missing.add(it.asJsonObject.get("username")?.takeIf { m -> !m.isJsonNull }?.asString ?: "") }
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

}
