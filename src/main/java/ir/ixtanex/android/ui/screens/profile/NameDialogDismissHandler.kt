/*
 * Builds a dismiss callback that hides the name dialog, except while a name save is still running.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.runtime.MutableState

internal fun createNameDialogDismissHandler(
    savingNameState: MutableState<Boolean>,
    showNameDialogState: MutableState<Boolean>,
): () -> Unit = { if (!savingNameState.value) { showNameDialogState.value = false } }
