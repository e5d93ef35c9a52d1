/*
 * Stops the incoming-call ringtone and vibration when its Compose effect is disposed.
 */
package ir.ixtanex.android.ui.screens.call

import android.media.Ringtone
import android.os.Vibrator

import androidx.compose.runtime.DisposableEffectResult

import ir.ixtanex.android.ui.navigation.stopIncomingAlert

import kotlin.jvm.internal.Ref

internal class RingtoneVibratorDisposable(
    private val ringtoneRef: Ref.ObjectRef<Ringtone?>,
    private val vibratorRef: Ref.ObjectRef<Vibrator?>,
) : DisposableEffectResult {
    /**
     * The Ref elements are read at dispose time, so whatever ringtone and vibrator were assigned
     * after construction are the ones stopped, and either may be null.
     */
    override fun dispose() = stopIncomingAlert(ringtoneRef.element, vibratorRef.element)
}
