package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager

class IxtanexRepository private constructor(private val prefs: PreferencesManager) {

    // حافظهٔ پیش‌نمایش رمزنگاری
    // cache: chatId → (lastMessageId, متن پیش‌نمایش).
    // کلید last id باعث می‌شه cache با هر پیام تازه خودبه‌خود کهنه شه.
    private val previewCache = HashMap<Long, Pair<Long, String>>()

    /** کلیدهای گروهی امانت‌گذاشته روی سرور را با seed هویت باز و ذخیره می‌کند. */
    private suspend fun fetchEscrow(chatId: Long) {
        // Without an identity seed nothing can be unwrapped, so the fetch ends quietly.
        val seed = E2eeManager.identitySeed ?: E2eeManager.loadIdentity()?.first ?: return
        val myUid = prefs.getUserId()
        val resp = try { e2eeCall("escrow_get", emptyMap()) } catch (e: Exception) { return }
        val items = resp.getAsJsonArray("items") ?: return
        for (el in items) {
            // A bad entry is skipped inside the loop, so one broken key never stops the rest from
            // being stored.
            try {
                val o = el.asJsonObject
                val cid = o.get("chat_id")?.takeIf { !it.isJsonNull }?.asLong ?: continue
                val kid = o.get("key_id")?.takeIf { !it.isJsonNull }?.asString ?: continue
                val wrapped = o.get("wrapped")?.takeIf { !it.isJsonNull }?.asString ?: continue
                val key = E2eeManager.escrowUnwrap(myUid, cid, kid, wrapped, seed)
                E2eeManager.storeInboundGroup(cid, kid, key)
            } catch (e: Exception) { /* کلید خراب → یواشکی رد */ }
        }
    }

    /** پیش‌نمایش رمزگشایی‌شدهٔ لیست چت‌ها:
     * پیام آخر رمزنگاری‌شده (C2:) را باز می‌کند؛ اگر نشد null. */
    suspend fun decryptChatPreview(chatId: Long, envelope: String, lastId: Long): String? {
        if (!envelope.startsWith("C2:")) return null
        // The cache hits only while lastId matches; any newer message misses and is decrypted
        // afresh.
        previewCache[chatId]?.let { (id, txt) -> if (id == lastId) return txt }
        return try {
            val payload = e2eeDecrypt(chatId, envelope, 0L).getOrNull() ?: return null
            val text = when (payload.kind) {
                "text" -> payload.text.orEmpty()
                else -> payload.caption.ifBlank {
                    mapOf("photo" to "📷 عکس", "video" to "🎬 ویدئو", "voice" to "🎤 پیام صوتی",
                        "document" to "📄 فایل", "location" to "📍 لوکیشن", "album" to "🖇️ آلبوم")
                        // An unlisted kind with a blank caption gives "", which ends as null.
                        [payload.kind] ?: ""
                }
            }
            // Blank previews are never cached, so an unknown kind or empty text is decrypted again
            // on the next call.
            if (text.isNotBlank()) previewCache[chatId] = lastId to text
            text.ifBlank { null }
        } catch (e: Exception) { null }
    }

}
