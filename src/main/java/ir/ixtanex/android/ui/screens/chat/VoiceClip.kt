package ir.ixtanex.android.ui.screens.chat

import java.io.File

/** A finished voice recording handed back to the composer, ready to be sent. */
data class VoiceClip(val file: File, val durationSec: Int, val waveform: String)
