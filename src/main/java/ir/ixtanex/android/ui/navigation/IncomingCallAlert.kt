package ir.ixtanex.android.ui.navigation

import android.content.Context
import android.media.Ringtone
import android.os.Build
import android.os.Vibrator
import androidx.navigation.NavHostController
import ir.ixtanex.android.data.model.IncomingCall
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.ui.screens.call.callAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rings and vibrates for an incoming call until stopIncomingAlert; either may be null when the
// device refuses it.
internal fun startIncomingAlert(context: Context): Pair<Ringtone?, Vibrator?> {
    var ringtone: Ringtone? = null
    var vibrator: Vibrator? = null
    try {
        val uri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)
        ringtone = android.media.RingtoneManager.getRingtone(context, uri)
        ringtone?.let { r ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.isLooping = true
            r.play()
        }
    } catch (_: Exception) {}
    // ویبره: الگوی [تأخیر، ارتعاش 700ms، وقفه 500ms، ارتعاش...] با تکرار از index 1.
    try {
        @Suppress("DEPRECATION")
        vibrator =
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // Index 0 is the initial off time. Repeating from index 1 skips that zero
        // delay, and vibration continues until onDispose cancels it.
        val pattern = longArrayOf(0, 700, 500, 700)
        @Suppress("DEPRECATION")
        vibrator?.let { v ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createWaveform(pattern, 1))
            } else {
                // Before API 26 only the long-array overload exists.
                v.vibrate(pattern, 1)
            }
        }
    } catch (_: Exception) {}
    return ringtone to vibrator
}

/**
 * Separate try blocks mean a failing ringtone stop still lets the vibrator be cancelled. Null
 * refs are skipped.
 */
internal fun stopIncomingAlert(ringtone: Ringtone?, vibrator: Vibrator?) { try { ringtone?.stop() } catch (e: Exception) { }; try { vibrator?.cancel() } catch (e: Exception) { } }

// Rejects the call through the server and remembers it dismissed, so the alert closes for good.
internal fun dismissCall(
    inc: IncomingCall,
    scope: CoroutineScope,
    setDismissed: (Set<Long>) -> Unit,
    repo: IxtanexRepository,
    setIncoming: (IncomingCall?) -> Unit,
) {
    setDismissed(setOf(inc.callId))
    setIncoming(null)
    scope.launch { callAction(inc.groupId, repo, "reject", mapOf("call_id" to inc.callId)) }
}

// Accepts the call at the server, then opens the call screen on it (which answers an accepted call).
internal fun acceptCall(
    inc: IncomingCall,
    scope: CoroutineScope,
    nav: NavHostController,
    repo: IxtanexRepository,
    setDismissed: (Set<Long>) -> Unit,
    setIncoming: (IncomingCall?) -> Unit,
) {
    setDismissed(setOf(inc.callId))
    setIncoming(null)
    scope.launch {
        callAction(inc.groupId, repo, "accept", mapOf("call_id" to inc.callId))
        nav.navigate(Route.Call.go(inc.groupId, inc.callType, inc.callId))
    }
}
