package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

/**
 * Stores value as given, with no clamping; 1f marks a finished download.
 */
internal fun updateDocumentProgress(progress: MutableState<Float>, value: Float) {
    progress.value = value
}
