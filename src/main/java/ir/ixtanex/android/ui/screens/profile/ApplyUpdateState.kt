package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState
import ir.ixtanex.android.ui.components.UpdateUiState

/**
 * Replaces the whole state with [state]; nothing from the previous value is kept.
 */
private suspend fun applyUpdateState(updateState: MutableState<UpdateUiState>, state: UpdateUiState) {
    updateState.value = state
}
