/*
 * Each state is one step of the update check, and because the interface is sealed, a when over
 * these states can be exhaustive.
 */
package ir.ixtanex.android.ui.components

import java.io.File

/**
 * UI state for the in-app update check.
 */
sealed interface UpdateUiState {
    data object Checking : UpdateUiState
    data object Latest : UpdateUiState
    data class Available(val remoteVersion: String) : UpdateUiState
    /**
     * Sizes arrive as ready-made text alongside the numeric progress.
     */
    data class Downloading(val progress: Float, val downloadedText: String, val totalText: String) : UpdateUiState
    data class Ready(val file: File) : UpdateUiState
    data class Error(val msg: String) : UpdateUiState
}
