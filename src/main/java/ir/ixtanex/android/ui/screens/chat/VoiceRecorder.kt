/*
 * Records microphone audio into an AAC file in an MPEG-4 container, kept in the app cache's voice
 * folder, and exposes the recording flag, elapsed seconds and a live waveform as Compose state.
 * start() sets up the MediaRecorder and sets recorder, outFile and startTs only once it has really
 * begun. The caller then has to call tick() repeatedly to advance the timer and waveform. Either
 * finish() or cancel() then releases the recorder, and only finish() keeps the file.
 */
package ir.ixtanex.android.ui.screens.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startTs = 0L
    var recording by mutableStateOf(false)
        private set
    var secs by mutableIntStateOf(0)
        private set
    /**
     * A rolling window of at most 48 bar heights, each from 4 to 26.
     */
    var amps by mutableStateOf<List<Int>>(emptyList())
        private set

    /** Starts capturing (requesting the mic permission if needed). */
    fun start(): Boolean {
        // A second start while recording does not create another recorder.
        if (recording) return true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(context, "برای پیام صوتی دسترسی میکروفون لازم است", Toast.LENGTH_LONG).show()
            try {
                (context as? ComponentActivity)?.let {
                    ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO), 1001)
                }
            } catch (_: Exception) {}
            // Returns without recording even when the permission dialog is shown, so start must be
            // called again once the permission is granted.
            return false
        }
        return try {
            val dir = File(context.cacheDir, "voice").apply { mkdirs() }
            val f = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            // MediaRecorder needs this call order: source, format, encoder, output file, prepare,
            // then start.
            try {
                r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setOutputFile(f.absolutePath)
                r.prepare()
                r.start()
            } catch (e: Exception) {
                // Releases the recorder and deletes the partial file; the fields stay untouched,
                // so recording remains false.
                try { r.release() } catch (_: Exception) {}
                try { f.delete() } catch (_: Exception) {}
                Toast.makeText(context, "خطا در شروع ضبط: ${e.message}", Toast.LENGTH_SHORT).show()
                return false
            }
            recorder = r; outFile = f; startTs = System.currentTimeMillis(); secs = 0; amps = emptyList(); recording = true
            true
        } catch (e: Exception) {
            try { recorder?.release() } catch (_: Exception) {}
            recorder = null
            Toast.makeText(context, "خطا در شروع ضبط: ${e.message}", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /** Drops the captured amplitude into the live waveform and advances the timer. */
    internal fun tick() {
        if (!recording) return
        // Computed from the wall clock rather than by counting ticks, so uneven tick intervals do
        // not skew the timer.
        secs = ((System.currentTimeMillis() - startTs) / 1000).toInt()
        val a = try { recorder?.maxAmplitude ?: 0 } catch (_: Exception) { 0 }
        // Example: amplitude 10000 gives 10000/2000 = 5, plus 4 = 9; amplitude 60000 gives 30,
        // capped to 22, plus 4 = 26; silence gives 4.
        amps = (amps + ((a / 2000).coerceIn(0, 22) + 4)).takeLast(48)
    }

    private fun releaseRecorder() {
        // Stop and release each run in their own runCatching, so release still happens when stop
        // throws.
        val r = recorder; recorder = null
        runCatching { r?.stop() }; runCatching { r?.release() }
    }

    /** Stops and returns the finished clip, or null if nothing was captured. */
    fun finish(): VoiceClip? {
        if (!recording) return null
        // Clearing recording first makes any later tick return early.
        recording = false; releaseRecorder()
        val f = outFile; outFile = null; secs = 0
        val wave = amps.also { amps = emptyList() }
        // A missing or empty file is deleted and no clip is returned.
        if (f == null || !f.exists() || f.length() <= 0L) { runCatching { f?.delete() }; return null }
        // Example: a 400 ms recording gives 0 seconds, which is raised to 1; the result is capped
        // at 3600.
        val dur = (((System.currentTimeMillis() - startTs) / 1000).toInt()).coerceAtLeast(1).coerceAtMost(3600)
        // The waveform is joined into a comma-separated string such as "4,9,26".
        return VoiceClip(f, dur, wave.joinToString(","))
    }

    /** Aborts and discards the in-progress recording. */
    fun cancel() {
        if (!recording) return
        recording = false; releaseRecorder()
        runCatching { outFile?.delete() }; outFile = null; secs = 0; amps = emptyList()
    }
}
