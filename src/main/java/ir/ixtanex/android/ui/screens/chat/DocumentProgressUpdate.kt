package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState

/**
 * Stores p as given, with no clamping; 1f marks a finished download.
 */
internal fun updateDocumentProgress(progressDelegate: MutableState<Float>, p: Float) {
    progressDelegate.value = p
}
