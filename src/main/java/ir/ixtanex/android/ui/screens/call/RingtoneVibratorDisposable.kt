package ir.ixtanex.android.ui.screens.call

import android.media.Ringtone
import android.os.Vibrator

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

internal class RingtoneVibratorDisposable(
    private val ringtoneRef: Ref.ObjectRef<Ringtone?>,
    private val vibratorRef: Ref.ObjectRef<Vibrator?>,
) : DisposableEffectResult {
    /**
     * Separate try blocks mean a failing ringtone stop still lets the vibrator be cancelled. Null
     * refs are skipped.
     */
    override fun dispose() { try { ringtoneRef.element?.stop() } catch (e: Exception) { }; try { vibratorRef.element?.cancel() } catch (e: Exception) { } }
}
