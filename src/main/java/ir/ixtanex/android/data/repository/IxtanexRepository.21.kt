package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager
import org.json.JSONObject

class IxtanexRepository private constructor(private val ctx: Context) {

    private val prefs: PreferencesManager = PreferencesManager.getInstance(ctx)
    private val api: IxtanexApi = createApi()

    private fun payloadFromInner(inner: JSONObject): E2eePayload {
        val typ = inner.optString("type")
        val body = inner.opt("body")
        val replyTo = inner.optLong("reply_to", 0L)
        // The same object-typed body is reused by the checklist branch and the attachment
        // fallback; a string or absent body makes both of them throw.
        val checklistBody = (body as? JSONObject)
        return when {
            // Edits decode to the same "text" payload, so an edited message is handled exactly
            // like a new text.
            typ == "text" || typ == "edit" -> E2eePayload(
                "text",
                (body as? String).orEmpty(),
                null, null, null, null, 0, null, null, null, 0, null, null, null, replyTo, null, null, false, 0
            )
            // Updates also become kind "checklist"; closed defaults to false and seq to 0 when
            // absent.
            typ == "checklist" || typ == "checklist_update" -> {
                val o = checklistBody ?: throw Exception("چک\u200cلیست نامعتبر است")
                E2eePayload(
                    "checklist", null, o.optJSONArray("items"), null, null, null, 0, null, null, null, 0, null, null, null, replyTo, null,
                    o.optString("title"),
                    o.optBoolean("closed", false),
                    o.optInt("seq", 0),
                )
            }
            typ == "album" -> {
                val o = (body as? JSONObject) ?: throw Exception("آلبوم نامعتبر است")
                val items = o.optJSONArray("items") ?: throw Exception("آلبوم نامعتبر است")
                E2eePayload(
                    "album", null, items, null, null, null, 0, null, null, null, 0, null, null, null, replyTo,
                    o.optString("caption", ""),
                    null, false, 0,
                )
            }
            typ == "location" -> {
                val o = (body as? JSONObject) ?: throw Exception("لوکیشن نامعتبر است")
                // org.json's optDouble yields NaN for a missing lat or lng, so a location can
                // carry NaN coordinates.
                E2eePayload(
                    "location", null, null, null, null, null, 0, null, null, null, 0, null,
                    o.optDouble("lat"), o.optDouble("lng"), replyTo, o.optString("caption", ""),
                    null, false, 0,
                )
            }
            else -> {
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

    /**
     * Never throws: a locked device, an empty history, an unexpected shape or a decryption failure
     * all return fallback.
     */
    suspend fun e2eeNotificationPreview(gid: Long, fallback: String): String {
        return try {
            val uid = prefs.getUserId()
            E2eeManager.initialize(ctx, uid)
            // Loading is tried only once; if the device is still locked afterwards, no decryption
            // is attempted.
            if (!E2eeManager.isUnlocked()) E2eeManager.loadDevice()
            if (!E2eeManager.isUnlocked()) return fallback
            val resp = api.getLastMessages(mapOf("group_id" to gid, "message_id" to Long.MAX_VALUE, "count" to 1L))
            val json = resp.body() ?: return fallback
            val msgs = json.getAsJsonArray("messages") ?: return fallback
            val m = msgs.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return fallback
            val encKind = m.get("enc")?.takeUnless { it.isJsonNull }?.asInt ?: return fallback
            // Only version 2 end-to-end encrypted messages carry a previewable payload
            if (encKind != 2) return fallback
            val content = m.get("content")?.takeUnless { it.isJsonNull }?.asString ?: return fallback
            // Only content with the "C2:" prefix is passed to decryption.
            if (!content.startsWith("C2:")) return fallback
            val msg = e2eeDecrypt(gid, content).getOrNull() ?: return fallback
            // A blank caption or title falls back to a fixed label, and voice messages never show
            // their caption.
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
            val info = e2eeStatusRaw()
            Result.success(info)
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
}
