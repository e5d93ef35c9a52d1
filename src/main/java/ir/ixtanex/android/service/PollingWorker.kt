package ir.ixtanex.android.service

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.google.gson.JsonElement

import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.local.loadSession
import ir.ixtanex.android.data.repository.IxtanexRepository

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

/**
 * Background polling worker that periodically checks for new messages
 * and shows system notifications. Runs every 15 minutes via WorkManager.
 */
class PollingWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        try {
            val prefs = PreferencesManager(applicationContext)
            // loadSession also loads the saved server address, which the cookies and the API use.
            val session = loadSession(prefs)
            // With no stored session the run counts as success, so the periodic schedule continues
            // without retry backoff.
            if (session.isNullOrEmpty()) return Result.success() // Not logged in
            // In a process the worker starts, the cookie jar is empty until the session is restored.
            ApiClient.restoreCookies(session)

            val api = ApiClient.create(applicationContext)

            // Get CSRF token from login page
            val html = api.getLoginPage().body()?.string() ?: ""
            val csrfMatch = Regex("""name="csrf_token" value="([^"]+)"""").find(html)
            val csrf = csrfMatch?.groupValues?.getOrNull(1) ?: ""
            // A missing CSRF token means the login page did not parse, so WorkManager is asked to
            // retry instead of polling without a token.
            if (csrf.isEmpty()) return Result.retry()

            // Poll for new messages
            val resp = api.getIndexPreviews(csrf, emptyMap())
            if (!resp.isSuccessful) return Result.retry()

            // An empty or non-object body is treated as nothing to report, not as a failure.
            val body = resp.body() ?: return Result.success()
            if (!body.isJsonObject) return Result.success()

            val json = body.asJsonObject
            val chats = json.get("chats")?.let { if (it.isJsonObject) it.asJsonObject else null }
            val newChats = json.get("new_chats")?.let { if (it.isJsonObject) it.asJsonObject else null }

            val notifHelper = NotificationHelper(applicationContext)
            val allEntries = mutableMapOf<String, JsonElement>()
            chats?.let { for ((k, v) in it.entrySet()) allEntries[k] = v }
            // Entries from new_chats are copied last, so for a chat id in both maps the new_chats
            // data wins.
            newChats?.let { for ((k, v) in it.entrySet()) allEntries[k] = v }

            // Chat currently open in the app (skip notification)
            val notifPrefs = applicationContext.getSharedPreferences("ixtanex_notif", Context.MODE_PRIVATE)
            val currentlyOpenChat = try { notifPrefs.getLong("open_chat_id", -1L) } catch (_: Exception) { -1L }

            for ((chatIdStr, info) in allEntries) {
                // A non-object entry throws here and the whole run retries; chats notified earlier
                // in this run keep their saved ids, so they are not notified twice.
                val obj = info.asJsonObject
                val unread = obj["unread"]?.asInt ?: 0
                val preview = obj["preview"]?.let { if (it.isJsonNull) "" else it.asString } ?: ""

                val chatId = chatIdStr.toLongOrNull() ?: continue
                if (unread <= 0 || preview.isBlank()) continue
                if (chatId == currentlyOpenChat) continue // User is viewing this chat

                // Check if we already notified for this specific message (by last_id)
                val serverLastId = obj["last_id"]?.asLong ?: 0L
                val lastKey = "last_notified_${chatId}"
                val lastNotified = notifPrefs.getLong(lastKey, 0L)
                // The default is 0 for both sides, so an entry without last_id never notifies.
                if (serverLastId <= lastNotified) continue // Already notified for this message

                val chatName = obj["name"]?.asString ?: "گفتگوی $chatId"
                val chatProfile = obj["profile"]?.let { if (it.isJsonNull) null else it.asString }

                // Skip notification if the last message is from current user (not a new incoming message)
                val senderId = try { obj["sender_id"]?.let { if (it.isJsonNull) 0L else it.asLong } ?: 0L } catch (_: Exception) { 0L }
                val myId = runBlocking { PreferencesManager(applicationContext).getUserId() }
                if (senderId != 0L && senderId == myId) {
                    // Own messages still advance the stored id, so a later poll does not notify
                    // for them.
                    notifPrefs.edit().putLong(lastKey, serverLastId).apply()
                    continue // Skip notification for own messages
                }

                // Handle locked/encrypted message placeholder
                val displayPreview = if (preview.contains("محافظت")) {
                    // Try local E2EE decrypt
                    val repo = IxtanexRepository(applicationContext)
                    repo.e2eeNotificationPreview(chatId, preview)
                } else preview

                notifHelper.showNewMessage(chatId, chatName, displayPreview, unread, chatProfile)

                // Save last notified message ID
                notifPrefs.edit().putLong(lastKey, serverLastId).apply()
            }
        } catch (_: Exception) { return Result.retry() }
        return Result.success()
    }

    companion object {
        fun schedule(ctx: Context) {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            val req = PeriodicWorkRequestBuilder<PollingWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).build()
            // KEEP leaves an existing schedule untouched, so calling this again does not reset the
            // period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "ixtanex_poll", ExistingPeriodicWorkPolicy.KEEP, req
            )
        }

        fun cancel(ctx: Context): Operation {
            return WorkManager.getInstance(ctx).cancelUniqueWork("ixtanex_poll")
        }
    }
}
