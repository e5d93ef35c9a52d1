package ir.ixtanex.android.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.db.CachedChat
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.model.ChatPreview

class IxtanexRepository(private val prefs: PreferencesManager) {

    private val gson = Gson()

    // Writes the chats into the cache. When `fullSnapshot` is true, cached chats that are not in
    // `list` are removed; otherwise the other cached chats are kept. Errors are ignored.
    private suspend fun persistChatCache(list: List<ChatPreview>, fullSnapshot: Boolean) {
        try {
            db.withTransaction {
                val dao = db.chatCacheDao()
                val rows = list.mapIndexed { i, c -> CachedChat(c.id, i, gson.toJson(c)) }
                dao.insertAll(rows)
                if (fullSnapshot) {
                    val keep = rows.map { it.id }.toSet()
                    dao.all().filter { it.id !in keep }.forEach { dao.remove(it.id) }
                }
                // Re-read the cache, drop unparsable rows and rewrite it in sorted order.
                val all = dao.all().mapNotNull {
                    try {
                        gson.fromJson(it.json, ChatPreview::class.java)
                    } catch (_: Exception) {
                        null
                    }
                }
                    .sortedByDescending { it.id }
                // Clearing before reinserting is undone if any later step throws, because the
                // whole transaction rolls back and the old cache stays.
                dao.clear()
                dao.insertAll(all.mapIndexed { i, c -> CachedChat(c.id, i, gson.toJson(c)) })
            }
        } catch (_: Exception) { }
    }

    private suspend fun escrowPut(chatId: Long, sid: String, sessionKey: String) {
        // If no seed is in memory or stored, the function returns and nothing is escrowed.
        val seed = E2eeManager.getIdentitySeed() ?: E2eeManager.loadIdentity()?.first ?: return
        val uid = prefs.getUserId()
        val wrapped = E2eeManager.escrowWrap(uid, chatId, sid, sessionKey, seed)
        e2eeCall("escrow_put", mapOf("chat_id" to chatId, "items" to listOf(
            mapOf("key_kind" to "megolm", "key_id" to sid, "wrapped" to wrapped))))
    }
}
