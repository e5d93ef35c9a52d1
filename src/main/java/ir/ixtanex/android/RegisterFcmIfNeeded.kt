package ir.ixtanex.android

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerFcmIfNeeded(pm: PreferencesManager, activity: MainActivity) {
    val session = pm.getSession()
    if (session.isNullOrEmpty()) return
    // Any failure is swallowed, including getting the token. When the token cannot be obtained,
    // nothing is stored.
    try {
        // The token request goes through ApiClient's shared cookie jar, so the saved session must
        // be loaded into it first.
        ApiClient.restoreCookies(session)
        // Tasks.await refuses the main thread, so the token is awaited on IO.
        val token = withContext(Dispatchers.IO) {
            Tasks.await(FirebaseMessaging.getInstance().token)
        }

        val repo = IxtanexRepository(activity)
        // An older pending token is read before the current one is stored in its place.
        val prefs = activity.getSharedPreferences("fcm", Context.MODE_PRIVATE)
        val pending = prefs.getString("pending_token", null)
        // Remember the token once the server accepts it; otherwise keep it as pending
        if (repo.registerFcmToken(token)) {
            prefs.edit()
                .putString("last_token", token)
                .remove("pending_token")
                .apply()
        } else {
            prefs.edit()
                .putString("pending_token", token)
                .apply()
        }

        // An older pending token is retried only when it differs from the current one. Once it is
        // accepted, the pending value is dropped unless it now holds the rejected current token.
        if (pending != null && pending != token && repo.registerFcmToken(pending)) {
            if (prefs.getString("pending_token", null) == pending) prefs.edit().remove("pending_token").apply()
        }
    } catch (_: Exception) {
        // ignore — best effort
        // Without a current token (no push service), the token FcmService kept as pending is still sent.
        val prefs = activity.getSharedPreferences("fcm", Context.MODE_PRIVATE)
        val pending = prefs.getString("pending_token", null)
        if (pending != null && IxtanexRepository(activity).registerFcmToken(pending)) prefs.edit().remove("pending_token").apply()
    }
}
