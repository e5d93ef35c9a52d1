/*
 * Receives Firebase Cloud Messaging callbacks: it saves new push tokens and sends them to the
 * server, and it turns incoming pushes into notifications. onNewToken writes the token to the
 * "fcm" preferences. An IO coroutine then restores the saved session cookies and registers the
 * token through the repository. If there is no session, the call returns false or anything throws,
 * the token is kept as "pending_token". onMessageReceived reads the title, body, type and chat id
 * from the notification or data payload, and dispatches on type to NotificationHelper for calls,
 * call cancellations, chat messages, admin alerts or plain text.
 */
package ir.ixtanex.android.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.local.loadSession
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Always persist it; send immediately only if we have a valid
        // session, otherwise keep it as the pending token.
        applicationContext.getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("last_token", token).apply()
        // The scope is created here and not kept, so the network work runs off the main thread and
        // is not cancelled along with the service.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = PreferencesManager(applicationContext)
                // loadSession also loads the saved server address, so in a cold process the cookies
                // go to the host the repository's requests go to.
                val cookieStr = loadSession(prefs)
                if (cookieStr.isNullOrEmpty()) {
                    applicationContext.getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("pending_token", token).apply()
                    return@launch
                }
                ApiClient.restoreCookies(cookieStr)
                val repo = IxtanexRepository(applicationContext)
                // The result decides the pending entry: true clears it, while false stores this
                // token there so it can be retried later.
                val ok = repo.registerFcmToken(token)
                if (ok) {
                    applicationContext.getSharedPreferences("fcm", MODE_PRIVATE).edit().remove("pending_token").apply()
                } else {
                    applicationContext.getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("pending_token", token).apply()
                }
            } catch (e: Exception) {
                // The inner try stops a failure while storing the pending token from escaping the
                // coroutine.
                try {
                    applicationContext.getSharedPreferences("fcm", MODE_PRIVATE).edit().putString("pending_token", token).apply()
                } catch (_: Exception) {}
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        Log.d("IxtanexFCM", "onMessageReceived type=${data["type"]} hasBody=${!message.notification?.body.isNullOrBlank()}")
        // Notification-block fields win over data fields. The title falls back to a fixed default
        // text and the body to an empty string.
        val title = message.notification?.title ?: data["title"] ?: "پیام جدید"
        val body = message.notification?.body ?: data["body"] ?: data["preview"] ?: ""
        val type = data["type"] ?: ""
        // group_id is preferred over chat_id. When neither parses as a number the id is 0, which
        // the branches below treat as no known chat.
        val groupId = data["group_id"]?.toLongOrNull() ?: data["chat_id"]?.toLongOrNull() ?: 0L
        Log.d("IxtanexFCM", "parsed type=$type groupId=$groupId")

        val nh = NotificationHelper(applicationContext)
        try {
            when (type) {
                "call" -> {
                    val isVideo = data["call_type"] == "video"
                    val caller = data["caller"] ?: data["caller_name"] ?: title
                    // The call id is parsed the same way, with 0 when neither key holds a number.
                    val callId = data["call_id"]?.toLongOrNull()
                        ?: data["callId"]?.toLongOrNull() ?: 0L
                    Log.d("IxtanexFCM", "showIncomingCall $caller $callId")
                    nh.showIncomingCall(groupId, callId, caller, isVideo)
                }
                "call_cancelled", "cancel", "call_cancel",
                "call_missed", "call_rejected",
                "call_end", "end", "call_ended" -> {
                    // Cancellation events: cancel by callId first, then by
                    // groupId, and fall back to cancelAllCalls() if neither
                    // is known.
                    val callId = data["call_id"]?.toLongOrNull()
                        ?: data["callId"]?.toLongOrNull()
                    Log.d("IxtanexFCM", "cancelCall groupId=$groupId callId=$callId")
                    // Example: callId 42 with groupId 0 only calls cancelCallById(42). A null
                    // callId with groupId 7 only calls cancelCall(7). Both missing falls through
                    // to cancelAllCalls.
                    if (callId != null && callId != 0L) {
                        nh.cancelCallById(callId)
                    }
                    if (groupId != 0L) {
                        nh.cancelCall(groupId)
                    }
                    if (callId == null || callId == 0L) {
                        if (groupId == 0L) nh.cancelAllCalls()
                    }
                }
                "message" -> {
                    val sender = data["sender"] ?: title
                    var preview = data["preview"] ?: body
                    // A missing or non-numeric unread count is shown as 1.
                    val unread = data["unread"]?.toIntOrNull() ?: 1
                    val senderIdFromPush = data["sender_id"]?.toLongOrNull() ?: 0L
                    // runBlocking holds the calling thread until the stored user id is read. A
                    // sender_id of 0 never suppresses the notification.
                    val myId = runBlocking {
                        PreferencesManager(applicationContext).getUserId()
                    }
                    if (senderIdFromPush != 0L && senderIdFromPush == myId) {
                        Log.d("IxtanexFCM", "suppressing self-notification (sender_id=$senderIdFromPush)")
                        return
                    }
                    // The chat on screen (NotificationHelper.setOpenChat) shows the message itself.
                    if (groupId != 0L && groupId == applicationContext.getSharedPreferences("ixtanex_notif", MODE_PRIVATE).getLong("open_chat_id", -1L)) return
                    val chatKind = data["chat_kind"] ?: ""
                    val chatName = data["chat_name"]?.takeIf { it.isNotBlank() }
                    val chatProfile = data["chat_profile"]?.takeIf { it.isNotBlank() }
                    val senderProfile = data["sender_profile"]?.takeIf { it.isNotBlank() }
                    // A protected (E2EE) placeholder preview is replaced
                    // with the locally decrypted text when possible.
                    if (groupId != 0L && preview.contains("محافظت")) {
                        try {
                            val repo = IxtanexRepository(applicationContext)
                            preview = runBlocking {
                                repo.e2eeNotificationPreview(groupId, preview)
                            }
                        } catch (_: Exception) {}
                    }
                    Log.d("IxtanexFCM", "showNewMessage kind=$chatKind sender=$sender")
                    // Non-private chats with a non-blank name are titled by the chat name, with
                    // the sender passed separately. Private chats, or chats without a name, are
                    // titled by the sender and use the sender's profile.
                    if (chatKind != "pv" && chatName != null) {
                        nh.showNewMessage(groupId, chatName, preview, unread, chatProfile, sender)
                    } else {
                        nh.showNewMessage(groupId, sender, preview, unread, senderProfile)
                    }
                }
                "admin_alert" -> {
                    Log.d("IxtanexFCM", "showAdminAlert")
                    // The id comes from the clock, so each alert gets a new one. For example,
                    // 1700000000000 % 2147483647 gives 1340435223, which fits in an Int.
                    nh.showNewMessage(
                        (System.currentTimeMillis() % Int.MAX_VALUE).toInt().toLong(),
                        title,
                        body,
                        1,
                    )
                }
                else -> {
                    // Payloads with an unrecognised or empty type and a blank body produce no
                    // notification.
                    if (body.isNotBlank()) {
                        // Reusing the chat id when present makes repeated pushes for one chat
                        // share a notification id.
                        val id = if (groupId != 0L) groupId else (System.currentTimeMillis() % Int.MAX_VALUE)
                        nh.showNewMessage(id, title, body, 1)
                    }
                }
            }
        } catch (e: Exception) {
            // The notification could not be shown; log and continue.
            Log.e("IxtanexFCM", "show notification failed (POST_NOTIFICATIONS denied?)", e)
        }
    }
}
