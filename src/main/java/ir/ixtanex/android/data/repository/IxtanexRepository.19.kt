package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.crypto.E2eeManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class IxtanexRepository(
    private val ctx: Context,
    val api: IxtanexApi,
    private val gson: Gson,
) {
    suspend fun e2eeSendMedia(
        gid: Long,
        file: File,
        kind: String,
        replyTo: Long = 0,
        duration: Int = 0,
        waveform: String? = null,
        caption: String = "",
    ): Result<JsonObject> {
        val up = e2eeUploadFile(gid, file, kind)
        // If the upload fails, nothing is encrypted or sent.
        up.exceptionOrNull()?.let { return Result.failure(it) }
        val meta = up.getOrThrow()
        if (duration > 0) meta.put("duration", duration)
        if (!waveform.isNullOrBlank()) meta.put("waveform", waveform)
        val payload = mapOf<String, Any>(
            "file" to (gson.fromJson(meta.toString(), Map::class.java) as Map<String, Any>),
            "caption" to caption
        )
        val enc = e2eeEncryptPayload(gid, kind, payload, replyTo)
        enc.exceptionOrNull()?.let { return Result.failure(it) }
        // فرستادن فقط بلوب رمزشده
        return sendMessage(gid, text = "", replyTo = replyTo, encryptedPayload = enc.getOrThrow(), messageType = 2)
    }

    /** دانلود فایل رمزنگاری‌شده و رمزگشایی محلی → فایل موقت روی دستگاه */
    suspend fun e2eeDownloadFile(meta: JSONObject): Result<File> = try {
        val id = meta.getString("id")
        val resp = api.e2eeDownloadFile(id)
        if (!resp.isSuccessful) Result.failure(Exception("دریافت فایل شکست خورد"))
        else {
            val bytes = resp.body()?.bytes() ?: return Result.failure(Exception("فایل خالی است"))
            val plain = E2eeManager.decryptFile(
                bytes, meta.getString("key"), meta.getString("nonce"),
                meta.optInt("size", -1), meta.optString("sha256", ""),
            )
            val dir = File(ctx.cacheDir, "e2ee_plain").apply { mkdirs() }
            val base = dir.canonicalFile
            val out = File(dir, id)
            val target = out.canonicalFile
            // The id comes from server metadata, so the resolved path must stay strictly inside
            // e2ee_plain. Names like "." or "../x" are rejected before anything is written.
            if (target == base || !target.toPath().startsWith(base.toPath())) {
                return Result.failure(Exception("نام فایل نامعتبر است"))
            }
            out.writeBytes(plain)
            Result.success(out)
        }
    } catch (e: Exception) { Result.failure(e) }

    /**
     * واکشی و رمزگشایی پیام‌های منتظر. کلیدهای گروه را ذخیره و شناسهٔ پیام‌های
     * پردازش‌شده را تأیید (ack) می‌کند؛ تعداد آن‌ها را برمی‌گرداند.
     */
    suspend fun processE2eePending(): Int {
        requireUnlocked()
        // At most 100 messages are fetched per call.
        val pending = e2eeCall("pending", mapOf("device_id" to E2eeManager.deviceId(), "limit" to 100))
        val ackIds = JSONArray()
        var processed = 0
        // When the messages array is missing, the method returns 0 and sends no ack.
        for (el in (pending.getAsJsonArray("messages") ?: return 0)) {
            val o = el.asJsonObject
            val senderCurve = try {
                o.get("sender_curve25519")?.let { if (it.isJsonNull) null else it.asString }
            } catch (_: Exception) { continue } ?: continue
            val senderDev = try { o.get("sender_device_id").asString } catch (_: Exception) { continue }

            // رمزگشایی با نشست موجود، یا ساخت نشست دریافتی از پیام prekey
            val session = try { E2eeManager.loadSession(senderDev) } catch (_: Exception) { continue }
            var plaintext: String? = null
            var session_ = session
            if (session_ != null) {
                try {
                    // If decrypting with the stored session fails, the code drops it and falls
                    // through to the prekey path below.
                    plaintext = E2eeManager.decryptOlm(session_, o.get("olm_type").asLong, o.get("body").asString)
                } catch (_: Throwable) { session_ = null }
            }
            if (plaintext == null) {
                try {
                    // Only a prekey message (type 0) can start an inbound session. Other messages
                    // are skipped without an ack, so they stay pending for the next call.
                    if (o.get("olm_type").asInt != 0) continue // ساخت نشست فقط از prekey
                    session_ = E2eeManager.createInboundSession(senderCurve, o.get("body").asString)
                    E2eeManager.saveSession(senderDev, session_!!)
                    plaintext = E2eeManager.decryptOlm(session_, o.get("olm_type").asLong, o.get("body").asString)
                } catch (_: Exception) { continue }
            }

            // اگر کلید اتاق بود، ذخیره و ذخیرهٔ امانی روی سرور
            try {
                // The session is saved again after decrypting so its advanced state persists on
                // both paths.
                E2eeManager.saveSession(senderDev, session_!!)
                val keyMsg = JSONObject(plaintext!!)
                if (keyMsg.optString("kind") == "room_key") {
                    val chatId = keyMsg.optString("conv"); val sid = keyMsg.optString("sid")
                    val key = keyMsg.optString("key")
                    if (chatId.isNotEmpty() && sid.isNotEmpty() && key.isNotEmpty()) {
                        E2eeManager.storeInboundGroup(chatId.toLong(), sid, key)
                        // If the escrow upload fails, the key is still stored locally and the
                        // message is still acked.
                        try { escrowPut(chatId.toLong(), sid, key) } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) { continue }

            // Only messages that got this far are acked. Every earlier continue leaves its message
            // on the server to be retried.
            try { ackIds.put(o.get("id").asLong); processed++ } catch (_: Exception) {}
        }
        if (ackIds.length() > 0) {
            // A failed ack is ignored, so the count is returned anyway and those messages may
            // arrive again.
            try { e2eeCall("ack", mapOf("device_id" to E2eeManager.deviceId(), "ids" to gson.fromJson(ackIds.toString(), List::class.java))) } catch (_: Exception) {}
        }
        return processed
    }

}
